/*
 * ListView sized to show all its rows at once, so the list is as tall as its content.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class RestaurantListView extends ListView {

    public RestaurantListView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is Integer.MAX_VALUE >> 2 because MeasureSpec uses the top two bits for the
        // mode. AT_MOST with that size lets ListView measure and add up every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST
        );
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public RestaurantListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestaurantListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
