package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * E-wallet usage history by month: one section of date, time, counter and amount rows.
 */
public class EWalletUsageHistoryListAdapter extends SeparatedListAdapter {

    public EWalletUsageHistoryListAdapter(Context context) {
        super(context, new String[]{"日期時間", "專櫃", "金額"}, new int[]{1, 2, 1});
    }
}
