package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * Cash coupon usage history by month: one section of date, time, counter and amount rows.
 */
public class RedeemUsageHistoryListAdapter extends SeparatedListAdapter {

    public RedeemUsageHistoryListAdapter(Context context) {
        super(context, new String[]{"日期時間", "專櫃", "金額"}, new int[]{1, 2, 1});
    }
}
