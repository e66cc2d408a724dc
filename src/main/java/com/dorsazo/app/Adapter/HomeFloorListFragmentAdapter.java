/*
 * Backs a list of image rows whose entries are an image URL and a link joined by "|". getView
 * splits each entry and loads only the first part into the row's image view with Glide. Rows are
 * reused through a ViewHolder kept in the view's tag.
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
 * Brand activity list: one image row per "image|link" entry. Only the image part is shown; the
 * page's click listener reads the link.
 */
public class HomeFloorListFragmentAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> arrayList;
    private LayoutInflater inflater;

    public HomeFloorListFragmentAdapter(Context context, ArrayList<String> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    public class ViewHolder{
        public ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_home_floor_list_row,parent,false);
            holder.imageView = view.findViewById(R.id.iv_home_floor_list_image);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // split takes a regex, so the bar must be escaped. For "a.png|b", words[0] is "a.png". An
        // entry with no bar gives one element, its whole text, which is then loaded as the image
        // URL; an empty entry gives one empty element.
        String[] words = arrayList.get(position).split("\\|");
        Glide.with(mContext).load(words[0]).into(holder.imageView);

        return view;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw "image|link" string, link included, for the click listener to split.
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
