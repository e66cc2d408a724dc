/*
 * Dismisses its dialog on click and, if the fragment's scroll area still exists, attaches a new
 * MyOnTouchListener so the lever can be dragged again; dialog and fragment must be set first.
 */
package com.dorsazo.app.PageFragmentLuckyGame;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class LuckyGameItemUsePointFragment$2 implements View.OnClickListener{

    public AlertDialog                      dialog                  ;
    public LuckyGameItemUsePointFragment    fragment                ;

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        if(LuckyGameItemUsePointFragment.getScrollArea(fragment) == null) return;
        LuckyGameItemUsePointFragment.getScrollArea(fragment).setOnTouchListener(fragment.new MyOnTouchListener());
    }

}
