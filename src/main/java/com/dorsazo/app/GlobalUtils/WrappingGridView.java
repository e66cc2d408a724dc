/*
 * A GridView that, when its layout height is WRAP_CONTENT, measures itself with a huge AT_MOST
 * height. This lets it report the full height of all rows instead of a scrolling viewport. Any
 * other height spec is passed through unchanged.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class WrappingGridView extends GridView {

    public WrappingGridView(Context context) {
        super(context);
    }

    public WrappingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int expandSpecH = heightMeasureSpec;
        // WRAP_CONTENT
        if(getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
        	// MeasureSpec keeps the mode in the top two bits of the int. Shifting MAX_VALUE right
        	// by two keeps the size within the remaining bits, so the mode is not corrupted.
        	expandSpecH = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        } 
        
        super.onMeasure(widthMeasureSpec, expandSpecH);
    }
}
