/*
 * Backs a list view with discount coupon rows and reuses row views through a ViewHolder stored in
 * each row's tag. getView reads four fields of the DiscountCouponItem at the position and turns
 * the location and expiry into prefixed labels. It puts a placeholder in place of a missing image
 * URL and hands the image load to Glide, with the logo as the error image. Count, item and id all
 * follow the list passed in, which is kept by reference.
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
import com.bumptech.glide.request.RequestOptions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Shows one row per DiscountCouponItem: its image, title, location and expiry date. Rows are in
 * list order, so a clicked position indexes the same list.
 */
public class DiscountCouponListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Shared with the caller; changes show only after notifyDataSetChanged.
     */
    private ArrayList<DiscountCouponItem> arrayList;
    private LayoutInflater inflater;

    public DiscountCouponListAdapter(Context context, ArrayList<DiscountCouponItem> list) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        arrayList = list;
    }

    /**
     * Caches the four child views of one inflated row so that a reused row skips the findViewById
     * lookups.
     */
    public class ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView counterNameView;
        public TextView useDateView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A null convertView means there is no row to reuse. Otherwise the holder tagged on the
        // reused row is taken, and all four views are set again below, so nothing from the
        // previous item stays.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_discount_coupon_list_row, parent, false);
            holder.imageView = view.findViewById(R.id.iv_discount_coupon_list_img);
            holder.titleView = view.findViewById(R.id.tv_discount_coupon_list_title);
            holder.counterNameView = view.findViewById(R.id.tv_discount_coupon_list_counter_name);
            holder.useDateView = view.findViewById(R.id.tv_discount_coupon_list_use_date);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        DiscountCouponItem item = arrayList.get(position);
        String title = item.getT554913();
        String counterName = item.getT554937();
        String endDate = item.getT554902();
        String imageUrl = item.getT554910();

        // A missing location leaves the location line empty.
        String counterNameFormat = "";
        // Null and the empty string both count as a missing location.
        if (counterName != null && !counterName.equals(""))
            counterNameFormat = "活動地點：" + counterName;

        // Only the first 8 characters are the date; shorter values pass through unchanged.
        if (endDate == null) endDate = "";
        if (endDate.length() >= 8) endDate = endDate.substring(0, 8);
        // StringParser.getDateFormat gets at most 8 characters, and the empty string when the end
        // date was null.
        String useDate = "使用期限：" + StringParser.getDateFormat(endDate);

        // An empty URL still issues a load, so the row shows the error image instead of a
        // recycled row's picture.
        if (imageUrl == null || imageUrl.equals("")) imageUrl = "http://";

        holder.titleView.setText(title);
        holder.counterNameView.setText(counterNameFormat);
        holder.useDateView.setText(useDate);

        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_title_logo);
        // Loading into the row's ImageView replaces any load still pending on that view, so fast
        // scrolling does not leave the image of an earlier item.
        Glide.with(mContext).load(imageUrl).apply(options).into(holder.imageView);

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
        // The position serves as the id, so ids do not stay the same when the list changes.
        return position;
    }
}
