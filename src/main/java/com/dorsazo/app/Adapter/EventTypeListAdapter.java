/*
 * Backs a list of event types with a single text view per row, filled from each EventTypeItem's
 * name field. Rows are reused through a ViewHolder stored in the view's tag. Positions index the
 * list passed in, which is shared by reference.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.InfoItem.EventTypeItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one row per EventTypeItem: its name (T556803).
 */
public class EventTypeListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<EventTypeItem> arrayList;
    private LayoutInflater inflater;

    public EventTypeListAdapter(Context context, ArrayList<EventTypeItem> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    /**
     * Holds the row's only text view so that a reused row skips the lookup.
     */
    public class ViewHolder{
        public TextView titleView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_event_type_row,parent,false);
            holder.titleView = view.findViewById(R.id.tv_event_type_title);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // The text is set on every call, for new and reused rows alike, so a reused view shows the
        // name for its new position.
        holder.titleView.setText(arrayList.get(position).getT556803());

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
        // Ids equal positions.
        return position;
    }
}
