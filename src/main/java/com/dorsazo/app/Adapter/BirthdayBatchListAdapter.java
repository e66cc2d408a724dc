/*
 * Binds a list of BirthdayItem coupons into rows of the layout given to the constructor, reusing
 * rows through a ViewHolder stored in each view's tag. For each row, getView reads six string
 * fields from the item, builds a location line and a use-by line, and hands the image URL to
 * Glide. getCount, getItem and getItemId all read the list reference passed to the constructor;
 * the same list is also handed to ArrayAdapter.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.BirthdayItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class BirthdayBatchListAdapter extends ArrayAdapter<BirthdayItem> {

    private ArrayList<BirthdayItem> birthdayItemArrayList;
    private LayoutInflater inflater;
    private int layoutId;
    private Context mContext;

    /**
     * id is the row layout inflated for each new row. It must contain the four view ids looked up
     * in getView.
     */
    public BirthdayBatchListAdapter(Context context, ArrayList<BirthdayItem> itemArrayList, int id) {
        super(context,id,itemArrayList);
        mContext = context;
        inflater  = LayoutInflater.from(context);
        birthdayItemArrayList = itemArrayList;
        layoutId = id;
    }


    public class ViewHolder{
        public TextView titleView;
        public ImageView imageView;
        public TextView counterNameView;
        public TextView useDateView;

        private ViewHolder() {}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // When no recycled row is available, the layout is inflated once and its views are cached
        // in the tag. Otherwise the cached holder is reused, and every view is overwritten below.
        if(convertView == null){
            holder=new ViewHolder();
            convertView=inflater.inflate(layoutId, parent,false);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_more_coupon_title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.counterNameView = (TextView) convertView.findViewById(R.id.tv_more_coupon_counter_name);
            holder.useDateView = (TextView) convertView.findViewById(R.id.tv_more_coupon_use_date);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        String couponTitle = birthdayItemArrayList.get(position).getT554913();
        String buOwnerAddressText = birthdayItemArrayList.get(position).getT554937();
        String endDate = birthdayItemArrayList.get(position).getT554902();
        String cprtImageUrl = birthdayItemArrayList.get(position).getT554910();
        String promoCounterText = birthdayItemArrayList.get(position).getT554914();
        String buOwnerName = birthdayItemArrayList.get(position).getT554917();
        // Null and empty addresses both become "", so the equals call on the next line cannot
        // throw.
        if(buOwnerAddressText == null || buOwnerAddressText.equals(""))
            buOwnerAddressText = "";

        String counterNameFormat = "";
        if(!buOwnerAddressText.equals("")) counterNameFormat = "活動地點："+buOwnerAddressText;

        // If the promo counter text is present, is not the literal string "null", and equals
        // getT554917's value, the location line is cleared. buOwnerName is dereferenced here, so
        // it must be non-null whenever the first three checks pass.
        if(promoCounterText != null && !promoCounterText.isEmpty() && !promoCounterText.equals("null") && buOwnerName.equals(promoCounterText)) counterNameFormat = "";

        // Keeps only the first eight characters; for example, a 14-character value is cut to 8
        // before formatting, and shorter values pass unchanged. endDate must be non-null.
        if(endDate.length() >= 8) endDate = endDate.substring(0, 8);
        String useDate = "使用期限："+ StringParser.getDateFormat(endDate);
        // A null or empty image URL is replaced with the bare scheme string, so Glide always
        // receives a non-null string.
        if(cprtImageUrl == null || cprtImageUrl.equals("")) cprtImageUrl = "http://";

        holder.titleView.setText(couponTitle);
        holder.counterNameView.setText(counterNameFormat);
        holder.useDateView.setText(useDate);
        Glide.with(mContext).load(cprtImageUrl).into(holder.imageView);
        return convertView;
    }

    @Override
    public BirthdayItem getItem(int position) {
        return birthdayItemArrayList.get(position);
    }

    @Override
    public int getCount() {
        return birthdayItemArrayList.size();
    }

    /**
     * Ids come from the item's hashCode, so equal items share an id.
     */
    @Override
    public long getItemId(int position) {
        return birthdayItemArrayList.get(position).hashCode();
    }
}
