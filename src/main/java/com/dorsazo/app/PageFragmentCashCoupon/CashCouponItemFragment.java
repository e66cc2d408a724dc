/*
 * Shows the details of one coupon, read as a Wallet from the fragment arguments under "wallet",
 * and sends the user on to related pages. onCreateView inflates the layout and caches the text
 * views. onViewCreated then captures the context and calls findViews, which fills the texts and
 * wires the three action buttons. The obtain and usage buttons open history pages with a fresh
 * bundle holding only the wallet. The give button first checks the transfer settings, then
 * replaces this page with CashCouponItemToFriendFragment, passing the same arguments bundle.
 */
package com.dorsazo.app.PageFragmentCashCoupon;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;

public class CashCouponItemFragment extends BaseFragment {
    private Context mContext;
    /**
     * Set in onCreateView; findViews checks only some of them for null before use.
     */
    private TextView tv_title, tv_date, tv_amt, tv_description,
            tv_obtain,tv_usage,tv_give_to_friend;


    /**
     * Needs onCreateView to have run and expects arguments to exist. It returns early in three
     * places, so a missing view or context leaves the later texts and listeners unset.
     */
    private void findViews() {
        Bundle args = getArguments();
        Wallet wallet = (Wallet) args.get("wallet");
        String isFromHistory=args.getString("isFromHistory");
        if (wallet == null || tv_title == null || tv_date == null || tv_description == null) {
            return;
        }
        tv_title.setText(wallet.getName());
        if (mContext == null) {
            return;
        }
        tv_date.setText("使用期限：" + StringParser.getDateFormat(wallet.getWalletStartDate()) + "~" + StringParser.getDateFormat(wallet.getDate()));
        // The balance string is parsed as an int, so an empty or non-numeric balance throws here,
        // before any button listener is attached.
        tv_amt.setText("餘額：" + StringParser.formatMoney(Integer.valueOf(wallet.getBalance()))+"元");
        tv_description.setText(wallet.getDetail());
        // Each button gets its own listener holding the same wallet; the clicked view's id decides
        // which history page opens.
        tv_obtain.setOnClickListener(new MyOnClickListener(wallet));
        tv_usage.setOnClickListener(new MyOnClickListener(wallet));


        String cur_date=wallet.getWalletStartDate();
        String cur_date_str= ConnectData.getCurrentDateString();
        if (tv_give_to_friend==null){
            return;
        }
        // Only a coupon of the valid list (not opened from history) whose use period has begun
        // (yyyyMMdd start not after today) can be given; INVISIBLE keeps the button's space.
        tv_give_to_friend.setVisibility(!"1".equals(isFromHistory) && cur_date != null && cur_date.compareTo(cur_date_str) <= 0 ? View.VISIBLE : View.INVISIBLE);
        tv_give_to_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Giving is refused when either redeemed point or redeemed money is null, empty or
                // zero. For example, point "5" with money "0" shows the alert. A non-numeric value
                // throws from Integer.valueOf instead.
                if (wallet.getRedeemed_point()==null||wallet.getRedeemed_point().equals("")||Integer.valueOf(wallet.getRedeemed_point())==0||
                        wallet.getRedeemed_money()==null||wallet.getRedeemed_money().equals("")||Integer.valueOf(wallet.getRedeemed_money())==0){
                    new AlertDialog.Builder(getFragmentContext(CashCouponItemFragment.this)).setTitle("提醒")
                        .setMessage("轉贈規則設定異常，請洽詢服務人員。")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                    return;
                }
                // The arguments are read again so the next page gets the whole original bundle,
                // including "wallet" and "isFromHistory".
                Bundle args = getArguments();
                FragmentTransaction ft = GlobalData.fm.beginTransaction();
                Fragment frag_to_replace = new CashCouponItemToFriendFragment();
                frag_to_replace.setArguments(args);
                ft.replace(R.id.frame_fragment_contain, frag_to_replace);
                // Adding the transaction to the back stack lets Back return to this page.
                ft.addToBackStack(CashCouponItemToFriendFragment.class.getName());
                ft.commit();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_coupon_item, null);

        tv_title = view.findViewById(R.id.tv_cash_coupon_item_page_title);
        tv_date = view.findViewById(R.id.tv_cash_coupon_item_page_date);
        tv_amt = view.findViewById(R.id.tv_cash_coupon_item_page_amt);
        tv_description = view.findViewById(R.id.tv_cash_coupon_item_page_content);
        tv_obtain=view.findViewById(R.id.tv_obtain);
        tv_usage=view.findViewById(R.id.tv_usage);
        tv_give_to_friend=view.findViewById(R.id.tv_give_to_friend);


        return view;
    }

    public class MyOnClickListener implements View.OnClickListener{

        public Wallet wallet;
        public MyOnClickListener(Wallet wallet){
            this.wallet=wallet;
        }

        @Override
        public void onClick(View v) {
            // Unlike the give button, these pages get a new bundle with only the wallet in it.
            Bundle bundle=new Bundle();
            bundle.putSerializable("wallet",wallet);
            int id=v.getId();
            // Ids other than the two history buttons fall through and do nothing.
            switch (id){
                  case R.id.tv_obtain:
                      changeFragment(new RedeemObtainHistoryFragment(),bundle);
                      break;
                case R.id.tv_usage:
                    changeFragment(new RedeemUsageHistoryFragment(),bundle);
                    break;
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext=null;
        tv_title=null;
        tv_date=null;
        tv_amt=null;
        tv_description=null;
        tv_obtain=null;
        tv_usage=null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the context only when it is still null.
        if (mContext == null) {
            mContext = getContext();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        // Uses the context captured just above, so it must come after that assignment.
        ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_item);

        findViews();
    }

    /**
     * Used by the give button's anonymous listener to build its alert; it returns null once
     * onDestroy has run.
     */
    public static Context getFragmentContext(CashCouponItemFragment fragment) {
        return fragment.mContext;
    }

}
