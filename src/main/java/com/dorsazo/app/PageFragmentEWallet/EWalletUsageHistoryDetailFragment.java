/*
 * Shows the details of one e-wallet usage record handed to the fragment as an argument.
 * onCreateView finds the five text views and onViewCreated, which runs after it, fills them from
 * the RedeemUsageHistoryItem stored under "EWalletUsageItemBundle". The amount is shown with a "$"
 * prefix and thousand grouping, and the transaction date and time are formatted separately by
 * StringParser.
 */
package com.dorsazo.app.PageFragmentEWallet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.RedeemUsageHistoryItem;
import com.dorsazo.app.R;

public class EWalletUsageHistoryDetailFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    private TextView tv_ewallet_name;
    private TextView tv_ewallet_campaign_name;
    private TextView tv_ewallet_counter_name;
    private TextView tv_ewallet_amt;
    private TextView tv_ewallet_trans_time;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_ewallet_usage_history_detail, null);
        tv_ewallet_name = (TextView) mRootView.findViewById(R.id.tv_ewallet_name);
        tv_ewallet_campaign_name = (TextView) mRootView.findViewById(R.id.tv_ewallet_campaign_name);
        tv_ewallet_counter_name = (TextView) mRootView.findViewById(R.id.tv_ewallet_counter_name);
        tv_ewallet_amt = (TextView) mRootView.findViewById(R.id.tv_ewallet_amt);
        tv_ewallet_trans_time = (TextView) mRootView.findViewById(R.id.tv_ewallet_trans_time);
        return mRootView;
    }

    /**
     * Drops the view and context references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        tv_ewallet_name = null;
        tv_ewallet_campaign_name = null;
        tv_ewallet_amt = null;
        tv_ewallet_trans_time = null;
        tv_ewallet_counter_name = null;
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Without arguments the fields keep whatever text the layout gives them.
        if (getArguments() == null) {
            return;
        }

        // The argument under this key has to be a RedeemUsageHistoryItem, since it is cast
        // straight to that type; the getters below feed the name, campaign and counter fields in
        // that order.
        RedeemUsageHistoryItem mItem = (RedeemUsageHistoryItem) getArguments().getSerializable("EWalletUsageItemBundle");
        tv_ewallet_name.setText(mItem.getT556706());
        tv_ewallet_campaign_name.setText(mItem.getT556704());
        tv_ewallet_counter_name.setText(mItem.getT556705());
        // StringParser.getThousandCount formats the amount and the "$" sign is put in front of its
        // result.
        tv_ewallet_amt.setText("$" + StringParser.getThousandCount(mItem.getT556708()));
        // Date and time are joined with a space, as on the top-up detail page.
        String trans_date = StringParser.getDateFormat(mItem.getT556702()) + " " + StringParser.getTimeFormat(mItem.getT556703());
        tv_ewallet_trans_time.setText(trans_date);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
