package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * Points statement: a section per date title, with date, counter, invoice amount, gained and used point rows.
 */
public class ShoppingPointSeparatedListAdapter extends SeparatedListAdapter {

    public ShoppingPointSeparatedListAdapter(Context context) {
        super(context, new String[]{"日期", "專櫃 / 金額", "獲得 / 折抵"}, new int[]{1, 2, 1});
    }
}
