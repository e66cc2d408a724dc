package com.dorsazo.app.Adapter;

import android.content.Context;

/**
 * Receipt detail lines in two sections: "1" holds the purchased items under the receipt's date and
 * time, and "2" the payment lines.
 */
public class ReceiptDetailItemSeparentedListAdapter extends SeparatedListAdapter {

    private String sectionTitle;

    public ReceiptDetailItemSeparentedListAdapter(Context context, String sectionTitle) {
        super(context, null, null);
        this.sectionTitle = sectionTitle;
    }

    @Override
    protected String getHeaderTitle(String section) {
        // The keys only name the sections; they are never shown.
        if (section.equals("1"))
            return sectionTitle;
        return "付款方式";
    }
}
