/*
 * ArrayAdapter over ReceiptDetailItem rows that uses a layout id given by the caller; that layout
 * must hold the three receipt-row text views the holder looks up. getView reuses rows through a
 * ViewHolder in each row's tag and formats the date and time with StringParser.getDateTime. It
 * groups the total with StringParser.getThousandCount only when StringCheck.checkIntegerOrNot
 * accepts it. getItem and getCount read the same list object that was passed to the ArrayAdapter
 * constructor.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.ReceiptDetailItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one row per receipt: its date and time, invoice number and total amount. The adapter
 * keeps the list it was given, so the batches BatchListView adds to it show up here.
 */
public class ReceiptDetailBatchListAdapter extends ArrayAdapter<ReceiptDetailItem> {

    private ArrayList<ReceiptDetailItem> receiptDetailItemArrayList;
    private LayoutInflater inflater;
    /**
     * Inflated for each new row; the ids looked up in getView must exist in this layout.
     */
    private int layoutId;
    private Context mContext;

    public ReceiptDetailBatchListAdapter(Context context, ArrayList<ReceiptDetailItem> itemArrayList, int id) {
        super(context, id, itemArrayList);
        mContext = context;
        inflater = LayoutInflater.from(context);
        receiptDetailItemArrayList = itemArrayList;
        layoutId = id;
    }

    public class ViewHolder {
        public TextView dateView;
        public TextView invoiceNumberView;
        public TextView amountView;

        /**
         * The constructor is private, but the enclosing adapter can still call it, so only this
         * adapter creates holders.
         */
        private ViewHolder() {}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(layoutId, parent, false);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_receipt_detail_row_date);
            holder.invoiceNumberView = (TextView) convertView.findViewById(R.id.tv_receipt_detail_row_invoice_number);
            holder.amountView = (TextView) convertView.findViewById(R.id.tv_receipt_detail_row_amount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ReceiptDetailItem item = receiptDetailItemArrayList.get(position);
        // A null date or time becomes an empty string before formatting, so getDateTime never gets
        // null from here.
        String date = item.getT554202() == null ? "" : item.getT554202();
        String time = item.getT554203() == null ? "" : item.getT554203();
        String invoiceNo = item.getT554209();
        String amount = item.getT554210();

        // A non-numeric total is shown as it is, without grouping.
        if (amount != null && StringCheck.checkIntegerOrNot(amount))
            amount = StringParser.getThousandCount(amount);

        holder.dateView.setText(StringParser.getDateTime(date, time));
        holder.invoiceNumberView.setText(invoiceNo);
        // A null total shows as "$0"; otherwise the dollar sign is put before the grouped or raw
        // total.
        holder.amountView.setText("$" + (amount == null ? "0" : amount));
        return convertView;
    }

    @Override
    public ReceiptDetailItem getItem(int position) {
        // Reads the kept list directly; it is the same object the superclass holds.
        return receiptDetailItemArrayList.get(position);
    }

    @Override
    public int getCount() {
        return receiptDetailItemArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, not from its position.
        return receiptDetailItemArrayList.get(position).hashCode();
    }
}
