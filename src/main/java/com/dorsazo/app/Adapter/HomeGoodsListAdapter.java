package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorsazo.app.InfoItem.HomeItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Horizontal strip of goods on the home page: image, title and two content lines per HomeItem, as
 * the brand strip shows its images. A tap is handed to the listener with the item position.
 */
public class HomeGoodsListAdapter extends HomeFloorListAdapter {

    public HomeGoodsListAdapter(Context context, ArrayList<HomeItem> list) {
        super(context, list);
    }

    @Override
    protected int rowLayout() {
        return R.layout.item_home_goods_row;
    }

    @Override
    protected int imageId() {
        return R.id.iv_home_goods_image;
    }

    @Override
    protected void bindTexts(View row, HomeItem item) {
        ((TextView) row.findViewById(R.id.tv_home_goods_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.tv_home_goods_content_1)).setText(item.getContent1());
        ((TextView) row.findViewById(R.id.tv_home_goods_content_2)).setText(item.getContent2());
    }
}
