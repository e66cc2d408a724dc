/*
 * A ListView that grows to the full height of all its rows instead of scrolling within a fixed
 * height.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class HomeNewsListView extends ListView {
    public HomeNewsListView(Context context) {
        super(context);
    }
    public HomeNewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public HomeNewsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * MeasureSpec keeps the mode in the top two bits of an int, so Integer.MAX_VALUE >> 2 is the
     * largest size that fits; with AT_MOST, the list takes as much height as its rows need, and
     * width handling is unchanged.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so the list shows all its items
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
