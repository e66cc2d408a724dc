package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * Cash coupon obtain history by month: one section of date, time, counter, bank and amount rows.
 */
public class RedeemObtainHistoryListAdapter extends SeparatedListAdapter {

    /**
     * With false the headers show only the column titles, whatever title a section was added
     * under.
     */
    private boolean isShowSectionTitle;

    public RedeemObtainHistoryListAdapter(Context context, boolean isShowSectionTitle) {
        super(context, new String[]{"日期時間", "專櫃 / 銀行", "金額"}, new int[]{1, 2, 1});
        this.isShowSectionTitle = isShowSectionTitle;
    }

    @Override
    protected String getHeaderTitle(String section) {
        return isShowSectionTitle ? section : "";
    }
}
