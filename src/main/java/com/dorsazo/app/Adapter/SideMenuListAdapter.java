/*
 * Lists the page names of the side_bar_pages_array string array, one row per entry in array order,
 * so a row's position is also its index in that array. Rows are recycled through a ViewHolder kept
 * in each row's tag.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.R;

/**
 * Shows one row per page name of side_bar_pages_array, in the order MainActivity's
 * SideMenuOnItemClickListener reads the positions.
 */
public class SideMenuListAdapter extends BaseAdapter {

    private String[] pageNames;
    private LayoutInflater inflater;

    public SideMenuListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // The array is read once here; later resource changes are not picked up by this instance.
        pageNames = context.getResources().getStringArray(R.array.side_bar_pages_array);
    }

    public class ViewHolder {
        public TextView nameView;
    }

    @Override
    public int getCount() {
        return pageNames.length;
    }

    @Override
    public Object getItem(int i) {
        return pageNames[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Only a missing convertView is inflated; a reused one already carries its holder in its
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_side_menu_row, viewGroup, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_side_menu_row_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(pageNames[i]);

        return convertView;
    }
}
