/*
 * Backs the list of events that have been signed up for, with a ViewHolder in each row's tag
 * caching four text views. getView reads the EventItem at the position and writes the title, the
 * formatted deadline, the amount, and either the signed-up label or the places left. All four
 * views are set on every call, so a reused row keeps none of its old text.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.EventItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one row per signed-up EventItem: the event name (T556803), the sign-up deadline
 * (T556818, YYYYMMDD), the amount (T556820) and the status: "C" in T556806 is signed up,
 * otherwise the places left (T556816).
 */
public class EventAlreadySignUpListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<EventItem> arrayList;
    private LayoutInflater inflater;

    public EventAlreadySignUpListAdapter(Context context, ArrayList<EventItem> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    /**
     * One holder per inflated row, stored as that row's tag.
     */
    public class ViewHolder{
        public TextView titleView;
        public TextView deadlineView;
        public TextView amountView;
        public TextView statusView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_event_already_signup_row,parent,false);
            holder.titleView = view.findViewById(R.id.tv_event_signup_title);
            holder.deadlineView = view.findViewById(R.id.tv_event_signup_deadline);
            holder.amountView = view.findViewById(R.id.tv_event_signup_amount);
            holder.statusView = view.findViewById(R.id.tv_event_signup_status);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        EventItem item = arrayList.get(position);

        holder.titleView.setText(item.getT556803());
        // The raw deadline goes straight to StringParser.getDateFormat; unlike the coupon lists,
        // it is not cut to 8 characters.
        holder.deadlineView.setText("報名截止日：" + StringParser.getDateFormat(item.getT556818()));
        // The amount is shown as given, with no number formatting.
        holder.amountView.setText("金額：" + item.getT556820());
        // The compare is an exact, case-sensitive string match, so any other code, lowercase "c"
        // included, shows the places left. Both branches set the status text, so a reused row
        // never keeps the previous item's status.
        if (item.getT556806().equals("C")) {
            holder.statusView.setText("已報名");
        } else {
            holder.statusView.setText("剩餘名額：" + item.getT556816());
        }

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
