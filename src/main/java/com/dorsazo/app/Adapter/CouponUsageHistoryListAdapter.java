package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * Coupon usage history by month: one section of date and time, coupon name and place rows.
 */
public class CouponUsageHistoryListAdapter extends SeparatedListAdapter {

    public CouponUsageHistoryListAdapter(Context context) {
        super(context, new String[]{"日期時間", "優惠券 / 地點"}, new int[]{1, 2});
    }
}
