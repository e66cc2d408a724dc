/*
 * Lists the friends passed in the arguments and transfers a coupon to the one the user confirms.
 * findViews reads the friend list and the Wallet, and showFriendListView binds them to the
 * ListView. Tapping a friend opens a confirmation dialog. Confirming calls giveToFriend, which
 * runs connectApiNDoGiveToFriend. That method builds the request with temporarily rewritten wallet
 * values and starts GiveToFriendCashCouponAsync. A worker thread waits for the reply, then on the
 * UI thread the method shows success and pops up to three pages, or pops up to two pages for any
 * other reply.
 */
package com.dorsazo.app.PageFragmentCashCoupon;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.GiveToFriendChooseListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.GiveToFriendItem;
import com.dorsazo.app.PostAsync.GiveToFriendCashCouponAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;

import java.util.ArrayList;

public class CashCouponItemToFriendChooseFragment extends BaseFragment {
    /**
     * Shared by list loading and the transfer. It is created only while null and is dismissed
     * after each step and in onStop.
     */
    private ProgressDialog progressDialog;
    private Context mContext;
    private Activity mActivity;
    private ListView lv_friendList;
    /**
     * Set from the arguments in findViews; the item listener reads this field when a friend is
     * tapped.
     */
    private Wallet wallet;//欲轉贈的消費券物件

    private void findViews() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        // Unchecked cast. A null or empty list leaves the ListView without an adapter.
        ArrayList<GiveToFriendItem> friendItemList = (ArrayList<GiveToFriendItem>) args.getSerializable("GiveToFriendItemList");
         wallet =(Wallet) args.getSerializable("wallet");
        showFriendListView(friendItemList);
    }

    private void showFriendListView(ArrayList<GiveToFriendItem> friendItemList) {
        if (mContext == null) {
            return;
        }
        // The cast needs the fragment's context to be an Activity.
        if (progressDialog == null && !((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        //set adapter
        if (friendItemList!=null && friendItemList.size()>0) {
            if (mActivity==null){
                return;
            }
            // findViews runs from onViewCreated on the main thread, so runOnUiThread runs this at
            // once, before the loading dialog is dismissed below.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (lv_friendList==null){
                        return;
                    }
                    GiveToFriendChooseListAdapter adapter = new GiveToFriendChooseListAdapter(mContext, friendItemList);
                    lv_friendList.setAdapter(adapter);
                    lv_friendList.setOnItemClickListener(new GiveToFriendChooseOnItemClickListener(friendItemList));
                }
            });
        }
        //dismiss loading
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public class GiveToFriendChooseOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Holds the same list given to the adapter, so the clicked position is used directly as an
         * index into it.
         */
        public  ArrayList friendItemList_full;

        public GiveToFriendChooseOnItemClickListener(ArrayList<GiveToFriendItem> friendItemList){
            this.friendItemList_full=friendItemList;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            GiveToFriendItem o = (GiveToFriendItem) friendItemList_full.get(pos);
            final String friendPhone = o.getFriendPhoneNbr();
            final String friendMemberCardNbr = o.getFriendMemberCardNbr();
            String friendName = o.getFriendName();
            String friendGender = o.getFriendGender();
            if (mContext == null) {
                return;
            }
            // Builds a dialog from a custom layout with a title, two message lines and two
            // buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostContext(CashCouponItemToFriendChooseFragment.this));
            if (getHostActivity(CashCouponItemToFriendChooseFragment.this) == null) { return; }
            LayoutInflater inflater = (LayoutInflater) getHostActivity(CashCouponItemToFriendChooseFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customAlertDialogView = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
            builder.setView(customAlertDialogView);

            final TextView tv_pos_btn = customAlertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
            final TextView tv_neg_btn = customAlertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
            final TextView tv_msg1 = customAlertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
            final TextView tv_msg2 = customAlertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
            final TextView tv_title = customAlertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

            final AlertDialog alertDialog = builder.create();

            String title=getHostContext(CashCouponItemToFriendChooseFragment.this).getResources().getString(R.string.text_remind);
            String msg1=getHostContext(CashCouponItemToFriendChooseFragment.this).getResources().getString(R.string.cash_coupon_alert_to_friend_msg1);

            // Puts the friend's phone, name and the transfer amount on three lines.
            String msg2 = "受贈者手機：" + friendPhone ;
            msg2=msg2 +"\n"+"受贈者姓名：" + friendName ;
            // Reads the wallet field at tap time, not the copy in the arguments.
            msg2=msg2 +"\n"+"轉贈金額：" + wallet.getTransferAmt() ;

            tv_title.setText(title);
            tv_msg1.setText(msg1);
            tv_msg2.setText(msg2);

            tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The transfer call returns once the request is started; the reply is
                    // handled later on the main thread.
                    giveToFriend(CashCouponItemToFriendChooseFragment.this,wallet,friendMemberCardNbr);
                    // Closes the confirmation right away; the loading dialog stays shown until the
                    // reply arrives.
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


    }

    /**
     * Sends the wallet to the target card and handles the reply when it arrives. Any exception is only printed,
     * and the loading dialog and back stack are left as they are.
     */
    private void connectApiNDoGiveToFriend(Wallet wallet, String targetMemberCardNbr) {
        // A null wallet returns before any dialog is created.
        if (wallet == null) {
            return;
        }
        try {
            if (mContext == null) {
                return;
            }
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // These setters change the same Wallet object held in the field; its own values come
            // back once the block is built, so another try sends them the same.
            String topupQty = wallet.getTopup_qty(), redeemQty = wallet.getRedeem_qty(), balance = wallet.getBalance();
            String redeemedPoint = wallet.getRedeemed_point(), redeemedMoney = wallet.getRedeemed_money();
            // The card is not restored below, so the wallet keeps the friend's card number after
            // this call.
            wallet.setCard(targetMemberCardNbr);
            // The top-up quantity becomes the transfer amount with "00" appended; for example, a
            // transfer amount of "30" is sent as "3000".
            wallet.setTopup_qty(wallet.getTransferAmt());
            wallet.setTopup_qty(wallet.getTopup_qty() + "00");
            // Appending "00" is string concatenation, not arithmetic. For example, a balance of
            // "50" is sent as "5000".
            wallet.setRedeem_qty(redeemQty + "00");
            wallet.setBalance(balance + "00");
            wallet.setRedeemed_point(redeemedPoint + "00");
            wallet.setRedeemed_money(redeemedMoney + "00");
            // Read at this point, while the card and the quantity fields hold the rewritten
            // values.
            String t5538 = wallet.getT5538();
            wallet.setTopup_qty(topupQty);
            wallet.setRedeem_qty(redeemQty);
            wallet.setBalance(balance);
            wallet.setRedeemed_point(redeemedPoint);
            wallet.setRedeemed_money(redeemedMoney);
            // execute starts the task and returns at once; the reply is collected through get on
            // the worker thread.
            GiveToFriendCashCouponAsync giveToFriendCashCouponAsync = new GiveToFriendCashCouponAsync(mContext, t5538);
            final AsyncTask connectResult = giveToFriendCashCouponAsync.execute();
            // Captured before the thread starts, so the reply can still be posted through this
            // activity after mContext is cleared.
            final Activity activity = (Activity) mContext;
            // A separate thread keeps the blocking get off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
            final String connectMsg;
            try {
            // get() blocks this worker thread until the task finishes, then returns its result
            // cast to String.
            connectMsg = (String) connectResult.get();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
            try {
            // Once onDestroy has cleared the context, the reply is ignored and nothing is popped.
            if (mContext == null) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only an exact "00" counts as success. A null reply throws here and is caught by the
            // surrounding catch.
            if (connectMsg.equals("") == false && connectMsg.equals("00") == true) {
                //提示成功後，最多返回三層
                new AlertDialog.Builder(mContext).setTitle("恭喜")
                        .setMessage("已成功贈送禮券！")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Pops the smaller of the back stack count and 3. For example, 5
                                // entries give 3 pops and 2 entries give 2 pops. Each pop is
                                // queued and runs asynchronously.
                                int num2 = GlobalData.fm.getBackStackEntryCount() < 3 ? GlobalData.fm.getBackStackEntryCount() : 3;
                                while (num2 > 0) {
                                    GlobalData.fm.popBackStack();
                                    num2--;
                                }
                            }
                        })
                        .show();
                return;
            }
            // Any other reply pops the smaller of the back stack count and 2, with no message
            // shown. For example, 1 entry gives 1 pop.
            int num = GlobalData.fm.getBackStackEntryCount() < 2 ? GlobalData.fm.getBackStackEntryCount() : 2;
            while (num > 0) {
                GlobalData.fm.popBackStack();
                num--;
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
                }
            });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount_coupon_item_to_friend_choose, null);

        // Sets the shared discount-coupon flag every time this view is created.
        ViewControl.setIsDiscountCoupon(true);

        lv_friendList = view.findViewById(R.id.lv_friendList);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these fields makes the pending callbacks and the list binding return early.
        mContext = null;
        mActivity = null;
        lv_friendList = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Prevents the loading dialog from staying on screen after the page stops.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*Context instance*/
        if (mContext == null) {
            mContext = getContext();
        }
        /*Activity instance*/
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Looks up the page name through the context captured above.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_give_to_friend_choose));

        findViews();
    }

    public static ListView getFriendListView(CashCouponItemToFriendChooseFragment concurrentClass) {
        return concurrentClass.lv_friendList;
    }

    /**
     * Returns the context captured in onViewCreated or onResume, or null after onDestroy.
     */
    public static Context getHostContext(CashCouponItemToFriendChooseFragment concurrentClass) {
        return concurrentClass.mContext;
    }

    /**
     * Used by the item listener to get the layout inflater. It checks this for null before
     * inflating.
     */
    public static Activity getHostActivity(CashCouponItemToFriendChooseFragment concurrentClass) {
        return concurrentClass.mActivity;
    }

    /**
     * Returns the wallet read in findViews; onDestroy does not clear it.
     */
    public static Wallet getWallet(CashCouponItemToFriendChooseFragment concurrentClass) {
        return concurrentClass.wallet;
    }

    /**
     * Lets the anonymous confirm button start the transfer through the fragment instance, which
     * reaches the private method.
     */
    public static void giveToFriend(CashCouponItemToFriendChooseFragment concurrentClass, Wallet wallet, String targetMemberCardNbr) {
        concurrentClass.connectApiNDoGiveToFriend(wallet,targetMemberCardNbr);
    }

}
