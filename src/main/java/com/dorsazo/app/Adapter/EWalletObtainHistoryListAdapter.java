package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * E-wallet top-up history by month: one section of date, time, source and amount rows.
 */
public class EWalletObtainHistoryListAdapter extends SeparatedListAdapter {

    public EWalletObtainHistoryListAdapter(Context context) {
        super(context, new String[]{"日期時間", "來源", "金額"}, new int[]{1, 2, 1});
    }
}
