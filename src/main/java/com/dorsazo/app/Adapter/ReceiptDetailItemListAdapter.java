/*
 * Backs a list of receipt lines given as maps; each row shows the values stored under the
 * "item_name" and "item_amount" keys. Rows are reused through a ViewHolder in each row's tag, and
 * getCount treats a null list as empty.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.R;

import java.util.List;
import java.util.Map;

/**
 * One row per receipt line: the "item_name" and "item_amount" values of each map.
 */
public class ReceiptDetailItemListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * May be null. Only getCount checks for that, and with a count of zero the list asks for no
     * rows.
     */
    private List<Map<String, String>> dataList;
    private LayoutInflater inflater;

    public ReceiptDetailItemListAdapter(Context context, List<Map<String, String>> list) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        dataList = list;
    }

    public class ViewHolder {
        public TextView nameView;
        public TextView amountView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_receipt_detail_item_list_row, parent, false);
            holder.nameView = view.findViewById(R.id.tv_receipt_detail_item_list_name);
            holder.amountView = view.findViewById(R.id.tv_receipt_detail_item_list_amount);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        Map<String, String> item = dataList.get(position);
        // A missing key gives null from the map, and setText(null) leaves the view empty.
        holder.nameView.setText(item.get("item_name"));
        holder.amountView.setText(item.get("item_amount"));

        return view;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the map itself.
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
