package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * Gift usage history by month: one section of date, time, gift name and quantity rows.
 */
public class GiftUsageHistoryListAdapter extends SeparatedListAdapter {

    public GiftUsageHistoryListAdapter(Context context) {
        super(context, new String[]{"日期時間", "贈品", "數量"}, new int[]{1, 2, 1});
    }
}
