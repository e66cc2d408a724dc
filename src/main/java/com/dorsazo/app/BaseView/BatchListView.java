/*
 * A ListView that loads data in batches. When scrolling reaches the last row, it adds a loading
 * footer and asks its BatchListListener for more. The caller answers by passing the new rows to
 * addNewData, which removes the footer, appends the rows to the ArrayAdapter and clears isloading.
 * While isloading is true, repeated scroll callbacks cannot start a second request.
 */
package com.dorsazo.app.BaseView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.app.InfoItem.CountItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class BatchListView extends ListView implements AbsListView.OnScrollListener {

    private ArrayAdapter adapter;
    private BatchListListener listener;
    public boolean isloading = false;
    private View footer;

    public BatchListView(Context context) {
        super(context);
        this.setOnScrollListener(this);
    }

    public BatchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnScrollListener(this);
    }

    public BatchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (getAdapter() == null) {
            return;
        }

        if (getAdapter().getCount() == 0) {
            return;
        }

        // l is one past the last visible position: first 10 with 5 visible gives 15, so with 15
        // rows in total, footer included, the end is reached.
        int l = visibleItemCount + firstVisibleItem;
        if (l >= totalItemCount && !isloading) {
            // reached the end: show the loading footer and request the next batch
            setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());
            isloading = true;
            if (listener != null) {
                listener.loadData();
            }
        }
    }

    /**
     * Needs an adapter set through setAdapter(ArrayAdapter), because only that overload stores the
     * field used here.
     */
    public void addNewData(ArrayList object) {
        //remove footer
        removeFooterView(footer);
        adapter.addAll(object);
        adapter.notifyDataSetChanged();
        isloading = false;
    }

    /**
     * Removes the footer but leaves isloading true, so no further load starts until addNewData
     * runs or isloading is reset.
     */
    public void removeLastFooter() {
        removeFooterView(footer);
    }

    public interface BatchListListener {
        public void loadData();
    }

    public void setAdapter(ArrayAdapter c) {
        super.setAdapter(c);
        this.adapter = c;
        removeFooterView(footer);
    }

    public void setListener(BatchListListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates a new footer on each call and replaces the stored one, so only the latest footer
     * can be removed later. A nonzero count shows count + 1, so 20 shows 21.
     */
    public void setLoadingView(int layoutRes, int count) {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(layoutRes, null);
        TextView textView = (TextView) footer.findViewById(R.id.tv_loading_count);

        String text;
        if (count != 0) {
            text = "資料取得中.....(第" + (count + 1) + "筆)";
        } else {
            text = "資料取得中.....";
        }
        textView.setText(text);

        addFooterView(footer);


    }

    public BatchListListener setListener() {
        return listener;
    }

}
