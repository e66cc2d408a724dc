/*
 * ListView that lays out every row at full height instead of scrolling inside a fixed area.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class LuckyNumberListView extends ListView {

    public LuckyNumberListView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the largest size that fits is
        // Integer.MAX_VALUE >> 2. AT_MOST with that size makes ListView sum all row heights.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST
        );
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public LuckyNumberListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LuckyNumberListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
