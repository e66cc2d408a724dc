/*
 * Feeds a ViewPager with coupon pages built from a MoreCouponItem list. instantiateItem inflates a
 * page, fills it from the item at that position, adds it to the container and returns the view as
 * its key; destroyItem later removes that same view. getCount reads the list's size on every call,
 * and the list is kept by reference, so a change to it must be followed by notifyDataSetChanged.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.MoreCouponItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Pager of coupons, one page per MoreCouponItem: its image, name and expiry date.
 */
public class DiscountCouponHomePagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Kept by reference, not copied; page positions index it directly.
     */
    private ArrayList<MoreCouponItem> arrayList;

    public DiscountCouponHomePagerAdapter(Context context, ArrayList<MoreCouponItem> list) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.arrayList = list;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing false keeps inflate returning the page itself, which is attached explicitly at
        // the end of this method.
        View view = mLayoutInflater.inflate(R.layout.item_discount_coupon_home_page, container, false);

        ImageView ivImg = view.findViewById(R.id.iv_discount_coupon_home_page_img);
        TextView tvName = view.findViewById(R.id.tv_discount_coupon_home_page_name);
        TextView tvExpDate = view.findViewById(R.id.tv_discount_coupon_home_page_exp_date);

        MoreCouponItem item = arrayList.get(position);

        // Only the first 8 characters are the date; shorter values pass through unchanged.
        String sDate = item.getT554902() == null ? "" : item.getT554902();
        sDate = (sDate.length() >= 8) ? sDate.substring(0, 8) : sDate;

        tvName.setText(item.getT554913());
        tvExpDate.setText("使用期限：" + StringParser.getDateFormat(sDate));

        // When the load fails, the logo drawable takes the place of the coupon image.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_title_logo);
        Glide.with(mContext).load(item.getT554910()).apply(options).into(ivImg);

        // ViewPager shows only what instantiateItem adds to the container, so the page must be
        // added here before it is returned.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }
}
