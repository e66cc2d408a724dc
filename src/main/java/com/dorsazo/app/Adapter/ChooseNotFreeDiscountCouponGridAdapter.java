/*
 * Grid adapter for ChooseNotFreeDiscountCouponItem entries. Each cell shows a point-range label,
 * the coupon title, an optional location line, a use-by date and an image loaded through Glide.
 * The raw point text goes through StringParser.formatTheNumber and then getPointIntervalString,
 * which maps the number to a fixed range label. Cells are recycled through a ViewHolder kept in
 * the view tag.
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
import com.dorsazo.app.InfoItem.ChooseNotFreeDiscountCouponItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class ChooseNotFreeDiscountCouponGridAdapter extends BaseAdapter {

    private ArrayList<ChooseNotFreeDiscountCouponItem> dataList;
    private LayoutInflater layoutInflater;
    private Context mContext;

    public ChooseNotFreeDiscountCouponGridAdapter(Context context, ArrayList<ChooseNotFreeDiscountCouponItem> list){
        this.initAdapter(context,list);
    }

    /**
     * Setup called only from the constructor; it stores the context, an inflater built from it,
     * and the given list.
     */
    private void initAdapter(Context context, ArrayList<ChooseNotFreeDiscountCouponItem> list){
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
        this.dataList = list;
    }

    public class ViewHolder{
        public TextView pointTitleView;
        public TextView couponTitleView;
        public TextView counterView;
        public TextView expDateView;
        public ImageView imageView;

        private ViewHolder() {}
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        ViewHolder holder;

        // Only a null convertView triggers an inflate; a recycled cell reuses its cached holder,
        // and every field is overwritten below.
        if(convertView == null){
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.item_choose_not_free_discount_coupon,viewGroup,false);
            holder.pointTitleView = (TextView) view.findViewById(R.id.tv_point_title);
            holder.couponTitleView = (TextView) view.findViewById(R.id.tv_coupon_title);
            holder.counterView = (TextView) view.findViewById(R.id.tv_counter);
            holder.expDateView = (TextView) view.findViewById(R.id.tv_exp_date);
            holder.imageView = (ImageView) view.findViewById(R.id.iv_coupon_img);

            view.setTag(holder);

        }
        else{
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        String pointTitle   = dataList.get(i).getPointTitle();
        String couponTitle  = dataList.get(i).getCouponTitle();
        String counter      = dataList.get(i).getCounter();
        String expDate      = dataList.get(i).getExpDate();
        String imageUrl     = dataList.get(i).getImgUrl();

        // Missing points default to "000". If formatTheNumber keeps that parseable as 0, no range
        // matches and the label comes out empty.
        if(pointTitle == null || pointTitle.equals(""))
            pointTitle = "000";
        //格式化消費点数
        pointTitle          = StringParser.formatTheNumber(pointTitle);

        // expDate must be non-null. Values longer than eight characters are cut to their first
        // eight before getDateFormat.
        if(expDate.length() >= 8) expDate = expDate.substring(0, 8);

        expDate             = "使用期限："+ StringParser.getDateFormat(expDate);

        // An empty counter leaves the location line blank; otherwise the location label prefix is
        // added in front of it.
        if(counter == null || counter.equals(""))
            counter = "";
        else
            counter = "活動地點："+counter;

        //將消費点数轉成 1~49點 50~99點 ...
        holder.pointTitleView.setText(getPointIntervalString(pointTitle));

        holder.couponTitleView.setText(couponTitle);
        holder.counterView.setText(counter);
        holder.expDateView.setText(expDate);

        // Null or empty URLs are replaced with the bare scheme string, so Glide always receives a
        // non-empty string.
        if(imageUrl == null || imageUrl.equals("")) imageUrl = "http://";

        // A new RequestOptions is built on every bind.
        RequestOptions errorImg = new RequestOptions().error(R.drawable.ic_title_logo);
        //圖片載入失敗時顯示 ic_title_logo
        Glide.with(mContext).load(imageUrl).apply(errorImg).into(holder.imageView);

        return view;
    }

    /**
     把消費点数轉成 1~49點 50~99點 ...
     **/
    private String getPointIntervalString(String pointText){
        //取得消費点数
        int point           = Integer.valueOf(pointText);

        // pointText is the output of formatTheNumber and must be accepted by Integer.valueOf,
        // which throws NumberFormatException otherwise. The ranges are 50 wide up to 299, 100 wide
        // up to 599, and 200 wide up to 999; for example, 275 gives "250~299點" and 650 gives
        // "600~799點". Zero, negative numbers and values above 999999999 match no branch and return
        // an empty string.
        String stringPoint  = "";
        if(1 <= point && point <= 49){
            stringPoint = "1~49點";
        }
        else if(50 <= point && point <= 99){
            stringPoint = "50~99點";
        }
        else if(100 <= point && point <= 149){
            stringPoint = "100~149點";
        }
        else if(150 <= point && point <= 199){
            stringPoint = "150~199點";
        }
        else if(200 <= point && point <= 249){
            stringPoint = "200~249點";
        }
        else if(250 <= point && point <= 299){
            stringPoint = "250~299點";
        }
        else if(300 <= point && point <= 399){
            stringPoint = "300~399點";
        }
        else if(400 <= point && point <= 499){
            stringPoint = "400~499點";
        }
        else if(500 <= point && point <= 599){
            stringPoint = "500~599點";
        }
        else if(600 <= point && point <= 799){
            stringPoint = "600~799點";
        }
        else if(800 <= point && point <= 999){
            stringPoint = "800~999點";
        }
        else if(1000 <= point && point <= 999999999){
            stringPoint = "1000點以上";
        }

        return stringPoint;
    }
}
