/*
 * ListView that measures itself to the combined height of all its rows rather than scrolling
 * internally.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class RestaurantMenuListView extends ListView {

    public RestaurantMenuListView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size that fits beside MeasureSpec's two mode bits,
        // Integer.MAX_VALUE >> 2, makes ListView sum every row's height.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST
        );
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public RestaurantMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestaurantMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
