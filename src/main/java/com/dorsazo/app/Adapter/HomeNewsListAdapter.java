/*
 * Backs the home news list. getView reuses rows through a ViewHolder in each row's tag, loads the
 * HomeItem's image URL with Glide, and fills the title and both content lines. Every accessor
 * indexes the list given to the constructor, which is kept by reference, so changes to it appear
 * after notifyDataSetChanged.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.InfoItem.HomeItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one home news row per HomeItem: its image, title and two content lines.
 */
public class HomeNewsListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<HomeItem> arrayList;
    private LayoutInflater inflater;

    public HomeNewsListAdapter(Context context, ArrayList<HomeItem> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    /**
     * Caches the image view and the three text views of one row.
     */
    public class ViewHolder{
        public ImageView imageView;
        public TextView titleView;
        public TextView content1View;
        public TextView content2View;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // The first use of a row slot inflates and tags a new row; later calls reuse the holder
        // from the tag.
        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_home_news_row,parent,false);
            holder.imageView = view.findViewById(R.id.iv_home_news_image);
            holder.titleView = view.findViewById(R.id.tv_home_news_title);
            holder.content1View = view.findViewById(R.id.tv_home_news_content_1);
            holder.content2View = view.findViewById(R.id.tv_home_news_content_2);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        HomeItem item = arrayList.get(position);

        // Each bind starts a load into the row's ImageView, which replaces any load left from that
        // row's earlier item.
        Glide.with(mContext).load(item.getImageUrl()).into(holder.imageView);
        // The title and both content lines are written on every call, so a reused row keeps no old
        // text.
        holder.titleView.setText(item.getTitle());
        holder.content1View.setText(item.getContent1());
        holder.content2View.setText(item.getContent2());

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
