/*
 * Shows coupon entries in a list using a caller-chosen row layout, which must contain the title,
 * image, location and date view ids used below. Each row shows the coupon name, an optional
 * location line, a formatted expiry date and an image loaded by Glide, with the logo drawable as
 * the error image.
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
import com.bumptech.glide.request.RequestOptions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.MoreCouponItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class MoreCouponBatchListAdapter extends ArrayAdapter<MoreCouponItem>{

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The same list is also handed to ArrayAdapter, but getItem and getCount here read it
     * directly.
     */
    private ArrayList<MoreCouponItem> moreCouponArrayList;
    private int layoutId;

    public MoreCouponBatchListAdapter(Context context, ArrayList<MoreCouponItem> moreCouponList, int layoutId)
    {
        // ArrayAdapter also needs the layout id, and it is kept so getView can inflate the same
        // layout.
        super(context, layoutId, moreCouponList);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        moreCouponArrayList = moreCouponList;
        this.layoutId = layoutId;
    }

    public class ViewHolder
    {
        public TextView title;
        public ImageView image;
        public TextView counterNameView;
        public TextView useDateView;
    }

    @Override
    public MoreCouponItem getItem(int position) {
        return moreCouponArrayList.get(position);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(layoutId, viewGroup, false);
            holder.title = view.findViewById(R.id.tv_more_coupon_title);
            holder.image = view.findViewById(R.id.iv_img);
            holder.counterNameView = view.findViewById(R.id.tv_more_coupon_counter_name);
            holder.useDateView = view.findViewById(R.id.tv_more_coupon_use_date);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        String couponName = moreCouponArrayList.get(i).getT554913();
        String couponFunc = moreCouponArrayList.get(i).getT554937();
        String couponValidBe =  moreCouponArrayList.get(i).getT554902();
        String couponImg = moreCouponArrayList.get(i).getT554910();

        // A null location becomes empty so the equals check below cannot throw.
        if(couponFunc == null || couponFunc.equals(""))
        {
            couponFunc = "";
        }

        // Keeps only the first eight characters, the date part, before formatting; a shorter value
        // is passed through whole.
        if(couponValidBe.length() >= 8 )
        {
            couponValidBe = couponValidBe.substring(0,8);
        }

        String couponCounterName = "";

        // The location label is added only when there is a location, so rows without one show an
        // empty line.
        if(!couponFunc.equals(""))
            couponCounterName = "活動地點：" + couponFunc;


        String useDate = "使用期限：" + StringParser.getDateFormat(couponValidBe);

        if(couponImg == null || couponImg.equals(""))
            couponImg = "http://" ;

        holder.title.setText(couponName);

        holder.counterNameView.setText(couponCounterName);
        holder.useDateView.setText(useDate);

        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_title_logo);
        Glide.with(mContext).load(couponImg).apply(options).into(holder.image);

        return view;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode rather than its position.
        return moreCouponArrayList.get(position).hashCode();
    }

    @Override
    public int getCount() {
        return moreCouponArrayList.size();
    }
}
