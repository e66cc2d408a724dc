/*
 * Lists child CardItems in rows of item_child_card_info_row. Each row shows the card number, the
 * name, and the two date fields from getT029908 and getT029905, both formatted by
 * StringParser.getDateFormat. Rows are recycled through a ViewHolder stored in each view's tag,
 * and the list passed in is read directly for counts and items.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.CardItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class ChildCardInfoListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<CardItem> arrayList;
    private LayoutInflater inflater;

    public ChildCardInfoListAdapter(Context context, ArrayList<CardItem> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    public class ViewHolder{
        public TextView cardNbrView;
        public TextView nameView;
        public TextView birthdayView;
        public TextView cardExpDateView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // New rows inflate the layout and cache four TextViews. Recycled rows reuse the cached
        // views, and all four fields are set below, so no text from an earlier item remains.
        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_child_card_info_row,parent,false);
            holder.cardNbrView = view.findViewById(R.id.tv_card_nbr);
            holder.nameView = view.findViewById(R.id.tv_name);
            holder.birthdayView = view.findViewById(R.id.tv_birthday);
            holder.cardExpDateView = view.findViewById(R.id.tv_card_exp_date);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        CardItem item = arrayList.get(position);
        String cardNbr = item.getT029901();
        String name = item.getT029903();
        String birthday = StringParser.getDateFormat(item.getT029908());
        String cardExpDate = StringParser.getDateFormat(item.getT029905());

        holder.cardNbrView.setText(cardNbr);
        holder.nameView.setText(name);
        holder.birthdayView.setText(birthday);
        holder.cardExpDateView.setText(cardExpDate);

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
        // Ids are simply positions.
        return position;
    }
}
