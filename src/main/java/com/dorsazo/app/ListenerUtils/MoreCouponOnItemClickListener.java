/*
 * Opens a MoreCouponItemFragment for the tapped row. It takes the MoreCouponItem straight from the
 * adapter instead of a held list, passes it under "moreCouponItem", and pushes the replacement of
 * frame_fragment_contain onto the back stack through GlobalData.fm.
 */
package com.dorsazo.app.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.InfoItem.MoreCouponItem;
import com.dorsazo.app.PageFragmentDiscountCoupon.MoreCouponItemFragment;
import com.dorsazo.app.R;

public class MoreCouponOnItemClickListener implements AdapterView.OnItemClickListener{

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // Throws ClassCastException if the adapter returns anything other than a MoreCouponItem at
        // this position.
        MoreCouponItem selectedItem = (MoreCouponItem)parent.getItemAtPosition(index);
        Bundle bundle = new Bundle();
        bundle.putSerializable("moreCouponItem", selectedItem);
        FragmentTransaction ft = GlobalData.fm.beginTransaction();
        Fragment moreCouponItemFragment = new MoreCouponItemFragment();
        moreCouponItemFragment.setArguments(bundle);
        ft.replace(R.id.frame_fragment_contain, moreCouponItemFragment);
        ft.addToBackStack(MoreCouponItemFragment.class.getName());
        ft.commit();
    }
}
