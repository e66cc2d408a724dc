/*
 * Builds the member-profile grid from two parallel resource arrays, page names and icons, in the
 * same way as the member-functions grid but without badges. Each cell is inflated fresh, filled by
 * position, and given a grey or white background that alternates with position.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsazo.app.R;

public class MemberProfileGridAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater layoutInflater;
    private String[] pageNameArray;

    public class ViewHolder {
        public ImageView icon;
        public TextView name;
    }

    public MemberProfileGridAdapter(Context context) {
        initAdapter(context);
    }

    private void initAdapter(Context context) {
        mContext = context;
        layoutInflater = LayoutInflater.from(context);

        pageNameArray = context.getResources().getStringArray(R.array.member_profile_page_name_array);
    }

    @Override
    public int getCount() {
        // The cell count is the length of the name array, so the icon array needs at least as many
        // entries.
        return pageNameArray.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View converView, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();

        // convertView is not reused, so every call inflates a new cell.
        View view = layoutInflater.inflate(R.layout.item_member_profile, viewGroup, false);
        holder.icon = view.findViewById(R.id.iv_item_member_profile);
        holder.name = view.findViewById(R.id.tv_item_member_profile);

        view.setTag(holder);

        TypedArray imageArray = mContext.getResources().obtainTypedArray(R.array.member_profile_image_array);
        // Icons are read by the same index as names; a missing entry gives the -1 default from
        // getResourceId.
        holder.icon.setImageResource(imageArray.getResourceId(position, -1));
        holder.name.setText(pageNameArray[position]);
        // Recycling after the last read releases the TypedArray as the platform requires.
        imageArray.recycle();

        // Even positions are grey and odd ones white.
        if(position%2 == 0){
            view.setBackgroundColor(Color.parseColor("#EBEBEB"));
        }
        else{
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        return view;
    }
}
