/*
 * Opens a detail page when a row of a discount coupon list is tapped. The tapped
 * DiscountCouponItem's seven string fields and the whole item go into a Bundle, and a
 * DiscountCouponItemFragment carrying it replaces frame_fragment_contain through the shared
 * GlobalData.fm, with a back stack entry.
 */
package com.dorsazo.app.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponItemFragment;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class DiscountCouponOnItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Click positions index this list directly, so it must match the adapter's rows in order and
     * size, or get(i) reads the wrong item or throws IndexOutOfBoundsException.
     */
    private ArrayList<DiscountCouponItem> data;
    public DiscountCouponOnItemClickListener(ArrayList<DiscountCouponItem> o){
        data = o;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String urlImageBig = data.get(i).getT554909();
        String date = data.get(i).getT554902();
        String description = data.get(i).getT554908();
        String canGiveToFriend = data.get(i).getT554938();
        String IDNumber = data.get(i).getT554901();
        String redeemOption = data.get(i).getT554950();
        String couponType = data.get(i).getT554907();
        DiscountCouponItem item = (DiscountCouponItem) data.get(i);

        Bundle bundle = new Bundle();
        bundle.putString("urlImageBig",urlImageBig);
        bundle.putString("date",date);
        bundle.putString("description",description);
        bundle.putString("canGiveToFriend",canGiveToFriend);
        bundle.putString("IDNumber",IDNumber);
        bundle.putString("redeemOption", redeemOption);
        bundle.putString("CouponType",couponType);
        // The whole item also travels under "map" next to the separate strings; putSerializable
        // accepts it because DiscountCouponItem is Serializable.
        bundle.putSerializable("map",item);

        // GlobalData.fm must be set before any tap, since every transaction here starts from it.
        FragmentTransaction ft = GlobalData.fm.beginTransaction();
        Fragment discountCouponItemFragment = new DiscountCouponItemFragment();
        discountCouponItemFragment.setArguments(bundle);
        ft.replace(R.id.frame_fragment_contain, discountCouponItemFragment);
        // Naming the entry after the fragment class lets the back stack be popped back to this
        // page by that name.
        ft.addToBackStack(DiscountCouponItemFragment.class.getName());
        ft.commit();
    }
}
