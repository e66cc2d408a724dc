/*
 * Lists news messages with a checkbox per row, reusing row views through a ViewHolder in each
 * view's tag. Which rows are checked is kept in a position-keyed map, not in the recycled views,
 * so the state survives scrolling. A checkbox tap sends a "GET_NEWS_CHOOSE_ID" broadcast with that
 * row's position, and setCbState checks or clears all rows at once. Unread-style marking depends
 * on a status field: status "1" removes the red icon.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.PageFragmentNews.NewsItem;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewsListAdapter extends BaseAdapter{

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<NewsItem> arrayList;

    /**
     * Positions whose checkbox is on, mapped to true; unchecked positions are removed instead of
     * set false, so containsKey is the test.
     */
    private Map<Integer, Boolean> cbState;

    public NewsListAdapter(Context context, ArrayList<NewsItem> list) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        arrayList = list;
        cbState = new HashMap<>();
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
        public ImageView icon;
        public TextView titleView;
        public TextView msgView;
        public TextView sendDateView;
        public CheckBox chooseBox;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (view == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_news_row, viewGroup, false);

            holder.icon = view.findViewById(R.id.iv_news_icon);
            holder.titleView = view.findViewById(R.id.tv_news_title);
            holder.msgView = view.findViewById(R.id.tv_news_msg);
            holder.sendDateView = view.findViewById(R.id.tv_send_date);
            holder.chooseBox = view.findViewById(R.id.cb_choose);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // A recycled checkbox still holds its old listener, so a new one bound to the current
        // position replaces it before setChecked runs. That setChecked call also fires this
        // listener, which writes back the state just read from the map.
        holder.chooseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cbState.put(position, true);
                } else {
                    cbState.remove(position); // if CB is unchecked, remove this record;
                }
            }
        });

        if(cbState != null && cbState.containsKey(position))
            holder.chooseBox.setChecked(true);
        else
            holder.chooseBox.setChecked(false);


        NewsItem newsItem = arrayList.get(position);

        String newsStatus = newsItem.getT556202();
        String title = newsItem.getT556203();
        String msg = newsItem.getT556204();
        String sendDate = newsItem.getT556205();

        int color = R.drawable.ic_button_red;

        // Dates of eight or more characters are cut to the first eight and formatted; shorter ones
        // are shown as they are.
        sendDate = (sendDate.length() >= 8 ? StringParser.getDateFormat(sendDate.substring(0,8)) : sendDate);
        holder.icon.setImageResource(color);
        // Clears any click listener a recycled icon may carry.
        holder.icon.setOnClickListener(null);

        // The red icon is set first and cleared only for status "1", so every other status,
        // including empty, shows it.
        if(newsStatus.equals("1"))
        {
            holder.icon.setImageResource(0);
        }

        holder.chooseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("GET_NEWS_CHOOSE_ID");
                // The extra holds the row position, not a news id, so the receiver must look the
                // item up in the same list.
                intent.putExtra("NewsItemBundle", position);
                mContext.sendBroadcast(intent);
            }
        });

        holder.titleView.setText(title);
        holder.msgView.setText(msg);
        holder.sendDateView.setText(sendDate);

        return view;
    }

    /**
     * Checking all puts every index from 0 to size-1 in the map; unchecking swaps in a new empty
     * map. Neither redraws rows, so visible checkboxes change only on their next getView.
     */
    public void setCbState(boolean isCheck)
    {
        if(isCheck) {
            for(int i=0; i< arrayList.size(); i++) {
                cbState.put(i, isCheck);
            }
        }
        else
        {
            cbState = new HashMap<>();
        }
    }


}
