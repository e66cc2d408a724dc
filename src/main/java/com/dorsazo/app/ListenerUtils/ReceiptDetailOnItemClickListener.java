/*
 * Opens a ReceiptDetailItemFragment for the tapped receipt row. The item at the clicked position
 * of the constructor's list is passed whole, and the page replaces frame_fragment_contain through
 * GlobalData.fm with a back stack entry named after the fragment class.
 */
package com.dorsazo.app.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.InfoItem.ReceiptDetailItem;
import com.dorsazo.app.PageFragmentReceiptDetail.ReceiptDetailItemFragment;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class ReceiptDetailOnItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Indexed by click position, so it must match the adapter's rows one to one.
     */
    private ArrayList<ReceiptDetailItem> data;
    public ReceiptDetailOnItemClickListener(ArrayList<ReceiptDetailItem> o){
        data = o;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ReceiptDetailItem item = (ReceiptDetailItem) data.get(i);
        Bundle bundle = new Bundle();
        // The detail page reads the item back under this key.
        bundle.putSerializable("ReceiptItemBundle", item);
        FragmentTransaction ft = GlobalData.fm.beginTransaction();
        Fragment receiptDetailItemFragment = new ReceiptDetailItemFragment();
        receiptDetailItemFragment.setArguments(bundle);
        ft.replace(R.id.frame_fragment_contain, receiptDetailItemFragment);
        ft.addToBackStack(ReceiptDetailItemFragment.class.getName());
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.commit();
    }
}
