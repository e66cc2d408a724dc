/*
 * Follows the same flow as the discount coupon list listener, but opens a
 * DiscountOnlineCouponItemFragment and copies only five strings. The redeemOption and CouponType
 * keys are never put, so reading them from this Bundle yields null.
 */
package com.dorsazo.app.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountOnlineCouponItemFragment;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class DiscountOnlineCouponOnItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Indexed by click position, so it must stay one to one with the adapter's rows.
     */
    private ArrayList<DiscountCouponItem> data;

    public DiscountOnlineCouponOnItemClickListener(ArrayList<DiscountCouponItem> o) {
        data = o;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String urlImageBig = data.get(i).getT554909();
        String date = data.get(i).getT554902();
        String description = data.get(i).getT554908();
        String canGiveToFriend = data.get(i).getT554938();
        String IDNumber = data.get(i).getT554901();
        DiscountCouponItem item = (DiscountCouponItem) data.get(i);

        Bundle bundle = new Bundle();
        bundle.putString("urlImageBig",urlImageBig);
        bundle.putString("date",date);
        bundle.putString("description",description);
        bundle.putString("canGiveToFriend",canGiveToFriend);
        bundle.putString("IDNumber",IDNumber);
        // The full item is passed under "map" as a Serializable, beside the copied strings.
        bundle.putSerializable("map",item);

        FragmentTransaction ft = GlobalData.fm.beginTransaction();
        Fragment discountCouponItemFragment = new DiscountOnlineCouponItemFragment();
        discountCouponItemFragment.setArguments(bundle);
        ft.replace(R.id.frame_fragment_contain, discountCouponItemFragment);
        // A back stack entry named after the fragment class lets Back return to the list.
        ft.addToBackStack(DiscountOnlineCouponItemFragment.class.getName());
        ft.commit();
    }
}
