/*
 * Shows one row per Wallet, with its name, a use-by date and its balance followed by the currency
 * unit. Row views are reused through a ViewHolder kept in the tag.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;

import java.util.ArrayList;

public class CashCouponListViewAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Wallet> arrayList;
    private LayoutInflater inflater;

    public CashCouponListViewAdapter(Context context, ArrayList<Wallet> list){
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    public class ViewHolder{
        public TextView titleView;
        public TextView expDateView;
        public TextView amountView;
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
        // Ids are simply positions.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        View layoutView;
        if(convertView == null){
            holder = new ViewHolder();
            layoutView = inflater.inflate(R.layout.item_cash_coupon_row,viewGroup,false);
            holder.titleView = layoutView.findViewById(R.id.tv_title);
            holder.expDateView = layoutView.findViewById(R.id.tv_exp_date);
            holder.amountView = layoutView.findViewById(R.id.tv_amt);

            layoutView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            layoutView = convertView;
        }
        // The dollar unit is looked up from resources on every bind rather than kept in a field.
        String dollorUnit = mContext.getResources().getString(R.string.text_dollor);
        Wallet item = arrayList.get(i);

        String title = item.getName();
        // The text StringParser builds from getDate is followed by the literal "前使用" suffix.
        String expDate = StringParser.getPureDateString(mContext, item.getDate()) + "前使用";
        // Integer.valueOf requires the balance to be a decimal integer string; anything else
        // throws NumberFormatException. The value reaches formatMoney unscaled.
        String amount = StringParser.formatMoney(Integer.valueOf(item.getBalance())) + dollorUnit;

        holder.titleView.setText(title);
        holder.expDateView.setText(expDate);
        holder.amountView.setText(amount);

        return layoutView;
    }
}
