/*
 * Shows CampaignItem titles in rows of item_lucky_number_campaign_row. A campaign is marked as
 * ended when today's date string is numerically greater than a date cut from its getT556806 value.
 * Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.InfoItem.CampaignItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class CampaignListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<CampaignItem> arrayList;
    private LayoutInflater inflater;

    public CampaignListAdapter(Context context, ArrayList<CampaignItem> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    public class ViewHolder{
        public TextView titleView;
        public TextView descView;
        public View dividerView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_lucky_number_campaign_row,parent,false);
            holder.titleView = view.findViewById(R.id.tv_title);
            holder.descView = view.findViewById(R.id.tv_desc);
            holder.dividerView = view.findViewById(R.id.view_divider);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        CampaignItem item = arrayList.get(position);
        String title = item.getT556803();
        // date must be non-null. Values shorter than 16 characters leave compareDate empty, and
        // the campaign is then never shown as ended.
        String date = item.getT556806();
        String todayDateString = ConnectData.getCurrentDateString();
        String compareDate = "";
        // Characters 8 through 15 form the compare date.
        if (date.length() >= 16){
            compareDate = date.substring(8,16);
        }
        // Both strings are parsed with Integer.valueOf, so non-numeric text in either throws
        // NumberFormatException. The comparison is strict: on the compare date itself, the row is
        // not yet marked as ended.
        if(compareDate != null && !compareDate.equals("") && Integer.valueOf(todayDateString) > Integer.valueOf(compareDate)){
            holder.descView.setText("活動已結束");
            holder.descView.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        else{
            // Both branches set the text and the visibility, because a recycled row still carries
            // the previous item's state.
            holder.descView.setText("");
            holder.descView.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.GONE);
        }
        holder.titleView.setText(title);
        return view;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are simply positions.
        return i;
    }
}
