package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * Coupon obtain history by month: one section of date, time, place and coupon name rows.
 */
public class CouponObtainHistoryListAdapter extends SeparatedListAdapter {

    public CouponObtainHistoryListAdapter(Context context) {
        super(context, new String[]{"日期", "時間", "地點", "優惠券"});
    }
}
