/*
 * Groups Wallet entries into WalletType groups for an expandable list. Each group row shows the
 * type's name, a formatted use-by date and a total; each child row shows one wallet's name and
 * balance. The constructor builds the group list once and loads the localized unit strings, which
 * the view methods then append to their text.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;
import com.dorsazo.app.custom_object.WalletType;

import java.util.ArrayList;
import java.util.List;

public class CashCouponExpandableAdapter extends BaseExpandableListAdapter {

    private ArrayList<WalletType> list;
    private LayoutInflater inflater;
    private String stringDollor;
    private String stringYear;
    private String stringMonth;
    private String stringDay;
    private String stringDeadLine;

    /**
     * Walks the wallets in order and creates one WalletType for each new type, so the first
     * occurrence of a type fixes the group order. Once five distinct types have been recorded,
     * later new types are ignored. A type whose wallet list comes back empty still counts toward
     * the five but is not added as a group. Each WalletType is built from the whole array, not
     * from a filtered sublist.
     */
    public CashCouponExpandableAdapter(Context context, ArrayList<Wallet> array){
        inflater = LayoutInflater.from(context);

        list =new ArrayList<>();

        List<String> typeWalletList = new ArrayList<String>();

        for(int i=0;i<array.size();i++){
            if(typeWalletList.size() < 5 && !typeWalletList.contains(array.get(i).getType())){
                typeWalletList.add(array.get(i).getType());
                WalletType walletType = new WalletType(array.get(i).getType(), array);
                if(walletType.getWalletList().size() > 0){
                    list.add(walletType);
                }
            }
        }
        stringDollor = context.getResources().getString(R.string.text_dollor);
        stringYear = context.getResources().getString(R.string.text_year);
        stringMonth = context.getResources().getString(R.string.text_month);
        stringDay = context.getResources().getString(R.string.text_day);
        stringDeadLine = context.getResources().getString(R.string.text_before_to_use);
    }

    /**
     * Expects at least eight characters laid out as a four-digit year, a two-digit month and a
     * two-digit day; shorter input throws StringIndexOutOfBoundsException. Leading zeros are
     * dropped from month and day, so a month of 01 and a day of 05 are written as 1 and 5, each
     * followed by its unit, and the use-before suffix ends the string.
     */
    private String getPureCompleteDate(String stringDate){
        //西元年月日
        StringBuilder sb = new StringBuilder();

        sb.append(stringDate.substring(0, 4));  // yyyy
        sb.append(stringYear);                  // 年
        if(stringDate.substring(4, 6).startsWith("0")){
            sb.append(stringDate.substring(5,6));   // mm
        }
        else{
            sb.append(stringDate.substring(4, 6));   // mm
        }
        sb.append(stringMonth);                 // 月
        if(stringDate.substring(6, 8).startsWith("0")){
            sb.append(stringDate.substring(7,8));   // dd
        }
        else{
            sb.append(stringDate.substring(6, 8));   // dd
        }
        sb.append(stringDay);                   // 日
        sb.append(stringDeadLine);              // 前使用

        return sb.toString();
    }

    public class HeaderViewHolder{
        public TextView titleView;
        public TextView dateView;
        public TextView totalAmountView;

        private HeaderViewHolder() {}
    }

    public class ChildViewHolder{
        public TextView subtitleView;
        public TextView itemAmountView;

        private ChildViewHolder() {}
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).getWalletList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the child's position. hasStableIds returns false, which tells the list
        // that ids may change between data sets.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return list.get(groupPosition).getWalletList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is the WalletType id parsed as an int, so a non-numeric id throws
        // NumberFormatException.
        return Integer.parseInt(list.get(groupPosition).getId());
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_cash_coupon_child,parent,false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.subtitleView = (TextView) convertView.findViewById(R.id.tv_cash_coupon_subtitle);
            childViewHolder.itemAmountView = (TextView) convertView.findViewById(R.id.tv_cash_coupon_item_amount);
            convertView.setTag(childViewHolder);
        }else{
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        // The child's data is read through its group's wallet list, which is the same path
        // getChild uses.
        WalletType item = (WalletType) getGroup(groupPosition);

        childViewHolder.subtitleView.setText(item.getWalletList().get(childPosition).getName());
        // The balance string is parsed with Integer.valueOf, so it must be a decimal integer. It
        // is formatted without scaling and followed by the dollar unit.
        childViewHolder.itemAmountView.setText(StringParser.formatMoney(Integer.valueOf(item.getWalletList().get(childPosition).getBalance())) + stringDollor);

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_cash_coupon_group,parent,false);
            headerViewHolder = new HeaderViewHolder();
            headerViewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_cash_coupon_title);
            headerViewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_cash_coupon_date);
            headerViewHolder.totalAmountView = (TextView) convertView.findViewById(R.id.tv_cash_coupon_total_amount);
            convertView.setTag(headerViewHolder);
        }else{
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }

        WalletType headerData = (WalletType) getGroup(groupPosition);
        // Bold is reapplied on every bind, including recycled headers.
        headerViewHolder.titleView.setTypeface(null, Typeface.BOLD);
        headerViewHolder.titleView.setText(headerData.getName());
        headerViewHolder.dateView.setText(getPureCompleteDate(headerData.getDate()));
        // The group total is divided by 100 before formatting, while child balances are formatted
        // directly.
        headerViewHolder.totalAmountView.setText(StringParser.formatMoney(headerData.getTotal()/100) + stringDollor);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;//子项目改成可以点击的。
    }

}
