/*
 * Binds RestaurantItem objects to rows of item_restaurant_row, one row per list element in list
 * order. getView inflates a row only when no recycled view is offered, keeps its child views in a
 * ViewHolder stored as the row's tag, then rebinds every field and both buttons for the current
 * position. Button taps send a broadcast whose extra is the int position, not the item, so the
 * receiver must look it up in a list of the same order.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.InfoItem.RestaurantItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one row per RestaurantItem: its image, name, address, phone and waiting queue, with a
 * booking and a waiting button. A button is shown only when its web flag is "Y"; a tap broadcasts
 * the row position, which RestaurantFragment turns back into the item.
 */
public class RestaurantListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Stored as passed in, so getCount and getView always read the caller's current list.
     */
    private ArrayList<RestaurantItem> arrayList;
    private LayoutInflater inflater;

    public RestaurantListAdapter(Context context, ArrayList<RestaurantItem> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    public class ViewHolder{
        public ImageView restaurantImageView;
        public TextView nameView;
        public TextView addressView;
        public TextView phoneView;
        public TextView waitingView;
        public Button bookingButton;
        public Button waitingButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A null convertView means no row can be reused; otherwise the recycled row's tag already
        // holds its ViewHolder, which saves a findViewById per child on every bind.
        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_restaurant_row,parent,false);
            holder.restaurantImageView = view.findViewById(R.id.iv_restaurant_row_image);
            holder.nameView = view.findViewById(R.id.tv_restaurant_row_name);
            holder.addressView = view.findViewById(R.id.tv_restaurant_row_address);
            holder.phoneView = view.findViewById(R.id.tv_restaurant_row_phone);
            holder.waitingView = view.findViewById(R.id.tv_restaurant_row_waiting);
            holder.bookingButton = view.findViewById(R.id.bt_restaurant_row_booking);
            holder.waitingButton = view.findViewById(R.id.bt_restaurant_row_waiting);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        RestaurantItem item = arrayList.get(position);

        Glide.with(mContext).load(item.getRestaurantImage()).into(holder.restaurantImageView);
        holder.nameView.setText(item.getName());
        holder.addressView.setText(item.getAddress());
        holder.phoneView.setText(item.getPhoneNumber());

        // Same rule as the waiting check page: no count, or "0", means seats are free now.
        String waitingCount = item.getWaitingCount();
        if (waitingCount == null || waitingCount.equals("") || waitingCount.equals("0")) {
            holder.waitingView.setText("目前尚有空位");
        } else {
            // Example: a count of "3" with minutes "15" gives "前方候位 3 組，預估 15 分鐘"; null or empty
            // minutes leaves only the queue part.
            String minutes = item.getEstimatedWaitingMinutes();
            String text = "前方候位 " + waitingCount + " 組";
            if (minutes != null && !minutes.equals("")) {
                text = text + "，預估 " + minutes + " 分鐘";
            }
            holder.waitingView.setText(text);
        }

        // Visibility is set on every bind because a recycled row keeps whatever state its previous
        // item left.
        holder.bookingButton.setVisibility("Y".equals(item.getWebBookingEnabled()) ? View.VISIBLE : View.GONE);
        holder.waitingButton.setVisibility("Y".equals(item.getWebWaitingEnabled()) ? View.VISIBLE : View.GONE);

        // The listeners are replaced on each bind so a recycled row reports its new position,
        // captured through the final parameter.
        holder.bookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("GO_TO_RESTAURANT_BOOKING");
                // The extra holds the row index as an int; if the list changes before the
                // broadcast is handled, the index may point to another item.
                intent.putExtra("RestaurantItemBundle", position);
                mContext.sendBroadcast(intent);
            }
        });
        holder.waitingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("GO_TO_RESTAURANT_WAITING");
                intent.putExtra("RestaurantItemBundle", position);
                mContext.sendBroadcast(intent);
            }
        });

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
