/*
 * Lists lucky-number records, reusing row views through a ViewHolder stored in each view's tag.
 * For each row it formats the transaction timestamp and shows either a single number or a range
 * "begin - end" with the count of numbers it covers.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.LuckyNumberItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class LuckyNumberListAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Backing list held by reference; changes to it appear once the list view asks for rows again.
     */
    private ArrayList<LuckyNumberItem> arrayList;

    public LuckyNumberListAdapter(Context context, ArrayList<LuckyNumberItem> list) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        arrayList = list;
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
        return i;
    }

    public class ViewHolder
    {
        public TextView titleView;
        public TextView luckyNumberView;
        public TextView transDateTimeView;
        public TextView qtyView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (view == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_lucky_number_row, viewGroup, false);

            holder.titleView = view.findViewById(R.id.tv_title);
            holder.luckyNumberView = view.findViewById(R.id.tv_lucky_number);
            holder.transDateTimeView = view.findViewById(R.id.tv_trans_date_time);
            holder.qtyView = view.findViewById(R.id.tv_qty);

            view.setTag(holder);
        }
        else
        {
            // A recycled row already carries its holder in the tag, so no findViewById calls are
            // repeated.
            holder = (ViewHolder) view.getTag();
        }

        LuckyNumberItem luckyNumberItem = arrayList.get(i);
        String NumberB = luckyNumberItem.getT557302();
        String NumberE = luckyNumberItem.getT557303();
        String dateTime = luckyNumberItem.getT557305();

        // Expects at least 14 characters, with the date in the first 8 and the time in the next 6;
        // a shorter string throws StringIndexOutOfBoundsException.
        dateTime = StringParser.getDateFormat(dateTime.substring(0,8)) + " " + StringParser.getTimeFormat(dateTime.substring(8,14));

        // The title is cleared on every bind, so a recycled row never shows leftover text.
        holder.titleView.setText("");

        // Equal begin and end strings mean one number, so the quantity is fixed at 1 and no
        // parsing is needed.
        if(NumberB.equals(NumberE))
        {
            holder.luckyNumberView.setText(NumberB);

            holder.qtyView.setText("數量：1");
        }
        else
        {
            holder.luckyNumberView.setText(NumberB + " - " + NumberE);

            int mNumberB = Integer.valueOf(NumberB);
            int mNumberE = Integer.valueOf(NumberE);
            // The range is inclusive: begin "00012" and end "00015" parse to 12 and 15, giving 15
            // - 12 + 1 = 4. Non-numeric values make Integer.valueOf throw NumberFormatException.
            String mQty = String.valueOf(mNumberE - mNumberB +1);
            holder.qtyView.setText("數量：" + mQty);
        }
        holder.transDateTimeView.setText("獲得日期：" + dateTime);

        return view;
    }

}
