/*
 * Binds WalletDetailItem objects to rows of item_wallet_detail_row, reusing recycled rows through
 * a ViewHolder kept in each row's tag. For each position it fills the name, the points with a
 * trailing unit, the date and the note, reformatting the date through StringParser only when it is
 * exactly eight digits.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.WalletDetailItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one row per WalletDetailItem of the valid points detail: name, points, date and note.
 */
public class WalletDetailListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<WalletDetailItem> arrayList;
    private LayoutInflater inflater;

    public WalletDetailListAdapter(Context context, ArrayList<WalletDetailItem> list) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        arrayList = list;
    }

    public class ViewHolder {
        public TextView nameView;
        public TextView pointView;
        public TextView dateView;
        public TextView noteView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A new row is inflated and its four text views looked up only when nothing can be reused.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_wallet_detail_row, parent, false);
            holder.nameView = view.findViewById(R.id.tv_wallet_detail_name);
            holder.pointView = view.findViewById(R.id.tv_wallet_detail_point);
            holder.dateView = view.findViewById(R.id.tv_wallet_detail_date);
            holder.noteView = view.findViewById(R.id.tv_wallet_detail_note);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // CheckShoppingPointAsync stores "" for missing texts and an already formatted number,
        // or "0", as the points.
        WalletDetailItem item = arrayList.get(position);
        // A null date becomes "", so the length and digit checks below never see null.
        String date = StringCheck.checkStringNotNull(item.getT553303());
        // An eight-digit date is shown as yyyy/m/d; anything else is shown as it is.
        if (date.length() == 8 && StringCheck.checkIsNumber(date))
            date = StringParser.getDateFormat(date);

        holder.nameView.setText(item.getT553302());
        // Appends the unit " 點" to the points text, so "0" shows as "0 點".
        holder.pointView.setText(item.getT553306() + " 點");
        holder.dateView.setText(date);
        holder.noteView.setText(item.getT553309());

        return view;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
