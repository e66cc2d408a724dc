/*
 * Shows the details of one e-wallet history entry handed to the fragment through its arguments.
 * onCreateView inflates the layout and looks up five TextViews. onViewCreated reads a
 * RedeemUsageHistoryItem from the arguments and fills those views, passing the amount and the date
 * and time through StringParser first. onDestroy drops the stored references.
 */
package com.dorsazo.app.PageFragmentEWallet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.RedeemUsageHistoryItem;
import com.dorsazo.app.R;

public class EWalletObtainHistoryDetailFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private TextView tv_ewallet_name, tv_ewallet_campaign_name, tv_ewallet_counter_name, tv_ewallet_amt, tv_ewallet_trans_time;

    public EWalletObtainHistoryDetailFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _layout = inflater.inflate(R.layout.fragment_ewallet_obtain_history_detail, null);

        tv_ewallet_name = (TextView) _layout.findViewById(R.id.tv_ewallet_name);
        tv_ewallet_campaign_name = (TextView) _layout.findViewById(R.id.tv_ewallet_campaign_name);
        tv_ewallet_amt = (TextView) _layout.findViewById(R.id.tv_ewallet_amt);
        tv_ewallet_trans_time = (TextView) _layout.findViewById(R.id.tv_ewallet_trans_time);
        tv_ewallet_counter_name = (TextView) _layout.findViewById(R.id.tv_ewallet_counter_name);

        return _layout;
    }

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
        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();

        // With no arguments, the method returns early and the TextViews keep whatever the layout
        // gives them.
        if(getArguments() == null)
            return;

        // The caller must store the item as a Serializable under this exact key for the details to
        // appear.
        RedeemUsageHistoryItem redeemUsageHistoryItem = (RedeemUsageHistoryItem) getArguments().getSerializable("EWalletObtainItemBundle");
        tv_ewallet_name.setText(redeemUsageHistoryItem.getT556706());
        tv_ewallet_campaign_name.setText(redeemUsageHistoryItem.getT556704());
        tv_ewallet_counter_name.setText(redeemUsageHistoryItem.getT556705());
        // The displayed amount is a dollar sign followed by the getThousandCount result for
        // getT556707.
        tv_ewallet_amt.setText("$" + StringParser.getThousandCount(redeemUsageHistoryItem.getT556707()));
        // The date from getT556702 and the time from getT556703 are formatted separately and
        // joined with one space into a single line.
        String _tv_ewallet_trans_time = StringParser.getDateFormat(redeemUsageHistoryItem.getT556702()) + " " +
                StringParser.getTimeFormat(redeemUsageHistoryItem.getT556703());
        tv_ewallet_trans_time.setText(_tv_ewallet_trans_time);
    }

    /**
     * Nothing is done here beyond the superclass, so stopping leaves the filled views as they are.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
