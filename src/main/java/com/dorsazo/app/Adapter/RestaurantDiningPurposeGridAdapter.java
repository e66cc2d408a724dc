package com.dorsazo.app.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one cell per dining purpose; the cell at the selected position is shown selected (-1: none).
 */
public class RestaurantDiningPurposeGridAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> arrayList;
    private LayoutInflater inflater;
    private int selectedPosition;

    public RestaurantDiningPurposeGridAdapter(Context context, ArrayList<String> list, int selected) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
        selectedPosition = selected;
    }

    public class ViewHolder{
        public TextView nameView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_restaurant_grid_cell,parent,false);
            holder.nameView = view.findViewById(R.id.tv_restaurant_grid_cell);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.nameView.setText(arrayList.get(position));
        if (position == selectedPosition) {
            holder.nameView.setBackgroundColor(Color.parseColor("#C62828"));
            holder.nameView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.nameView.setBackgroundColor(Color.parseColor("#EEEEEE"));
            holder.nameView.setTextColor(Color.parseColor("#333333"));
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
