/*
 * A DatePicker, built from XML attributes only, whose three addView overrides each pass the new
 * child to updateView once the superclass has attached it.
 */
package com.dorsazo.app.BaseView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

public class BaseDatePicker extends DatePicker {

    public BaseDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calling super first means updateView sees a child that already has this picker as its
     * parent.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }


    // hook for restyling child views; currently does nothing
    private void updateView(View child) {
        if (child instanceof EditText) {
            return;
        }
    }
}
