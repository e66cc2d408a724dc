/*
 * Lists parking sites, reusing row views through a ViewHolder in each view's tag. A closed site
 * shows only its name and the closed layout; an open one shows the space and map layouts with
 * remaining car and motorcycle counts rendered as HTML.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsazo.app.InfoItem.ParkingInfoItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class ParkingInfoListAdapter extends BaseAdapter{

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<ParkingInfoItem> arrayList;

    public ParkingInfoListAdapter(Context context, ArrayList<ParkingInfoItem> list) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        arrayList = list;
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
        return i;
    }

    public class ViewHolder
    {
        public LinearLayout closeLayout;
        public LinearLayout spaceLayout;
        public LinearLayout mapLayout;
        public TextView titleView;
        public TextView spaceView;
        public TextView spaceMotorView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (view == null)
        {
            holder = new ViewHolder();
            // The row layout must hold the three layouts and three text views looked up below.
            view = inflater.inflate(R.layout.item_parking_space_inquiry_row, viewGroup, false);

            holder.closeLayout= view.findViewById(R.id.ll_close);
            holder.spaceLayout = view.findViewById(R.id.ll_space);
            holder.mapLayout = view.findViewById(R.id.ll_map);
            holder.titleView = view.findViewById(R.id.tv_title);
            holder.spaceView = view.findViewById(R.id.tv_space);
            holder.spaceMotorView  = view.findViewById(R.id.tv_space_motor);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        ParkingInfoItem parkingInfoItem = arrayList.get(i);
        String spaceName = parkingInfoItem.getT421203();

        holder.titleView.setText(spaceName);

        // Both branches set all three layouts because rows are recycled; setting only some would
        // leave a closed row's layout visible on an open site.
        if(parkingInfoItem.getIsClose())
        {
            holder.closeLayout.setVisibility(View.VISIBLE);
            holder.spaceLayout.setVisibility(View.GONE);
            holder.mapLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.closeLayout.setVisibility(View.GONE);
            holder.spaceLayout.setVisibility(View.VISIBLE);
            holder.mapLayout.setVisibility(View.VISIBLE);

            // The count is rendered as HTML, with a black label and the number in red; a null
            // count appears as the text "null".
            String spaceCount = "<font color=\"#000000\">尚有 </font> <font color=\"#CA0011\">" + parkingInfoItem.getT421208() + "</font>";
            String spaceMotorCount = "<font color=\"#000000\">尚有 </font> <font color=\"#CA0011\">" + parkingInfoItem.getT421209() + "</font>";

            holder.spaceView.setText(Html.fromHtml(spaceCount));
            holder.spaceMotorView.setText(Html.fromHtml(spaceMotorCount));

        }

        return view;
    }

}
