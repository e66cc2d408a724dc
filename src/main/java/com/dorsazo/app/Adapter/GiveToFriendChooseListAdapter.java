/*
 * Backs the list from which a friend is chosen to receive a gift. Each row shows the name, gender
 * and mobile number of one GiveToFriendItem. Rows are reused through a ViewHolder kept in the
 * view's tag. getItem returns the item itself, so a click handler can read the chosen friend from
 * it.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.InfoItem.GiveToFriendItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one row per friend who can receive a gift: name, gender and mobile number.
 */
public class GiveToFriendChooseListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<GiveToFriendItem> arrayList;
    private LayoutInflater inflater;

    public GiveToFriendChooseListAdapter(Context context, ArrayList<GiveToFriendItem> list) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        arrayList = list;
    }

    /**
     * Caches the three text views of one inflated row.
     */
    public class ViewHolder {
        public TextView nameView;
        public TextView genderView;
        public TextView phoneView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // Inflating against the parent without attaching gives the row the parent's layout params
        // and leaves attaching to the list.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_give_to_friend_choose_row, parent, false);
            holder.nameView = view.findViewById(R.id.tv_give_to_friend_choose_name);
            holder.genderView = view.findViewById(R.id.tv_give_to_friend_choose_gender);
            holder.phoneView = view.findViewById(R.id.tv_give_to_friend_choose_phone);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // GiveToFriendItem starts every field as "", and the gender is already "男" or "女".
        GiveToFriendItem item = arrayList.get(position);
        // All three fields are written for every row, so a reused row carries nothing over.
        holder.nameView.setText(item.getFriendName());
        holder.genderView.setText(item.getFriendGender());
        holder.phoneView.setText(item.getFriendPhoneNbr());

        return view;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the GiveToFriendItem at the position as an Object; callers cast it back.
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
