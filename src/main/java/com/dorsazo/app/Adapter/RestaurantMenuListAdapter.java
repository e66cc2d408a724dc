/*
 * Binds a list of image URL strings to rows of item_restaurant_menu_row, reusing recycled rows
 * through a ViewHolder kept in each row's tag. Each bind asks Glide to load the URL at that
 * position into the row's ImageView; item ids are simply positions.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one menu image per URL, loaded with Glide.
 */
public class RestaurantMenuListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> arrayList;
    private LayoutInflater inflater;

    public RestaurantMenuListAdapter(Context context, ArrayList<String> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    public class ViewHolder{
        public ImageView menuImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // The holder is built only for a newly inflated row; a reused row brings its holder in its
        // tag.
        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_restaurant_menu_row,parent,false);
            holder.menuImageView = view.findViewById(R.id.iv_restaurant_menu);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // Glide starts a fresh load on every bind, and loading into a reused ImageView replaces
        // the request it held before.
        Glide.with(mContext).load(arrayList.get(position)).into(holder.menuImageView);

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
