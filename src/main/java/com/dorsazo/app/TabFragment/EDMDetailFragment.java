/*
 * Shows the pages of one EDMInfoItem in a ViewPager, with one child page for each entry of the
 * item's getT555302 list. newInstance stores the item in the arguments, and onCreateView finds the
 * pager. Each onResume caches the context and activity, sets the static isVisibleToUser flag and
 * calls loadingEDMDetailPageData. That method reads the item back and attaches a
 * ScreenSlidePagerAdapter on the UI thread. The adapter passes each list entry through
 * StringParser and hands the result, the item and the whole list to EDMDetailChildFragment.
 */
package com.dorsazo.app.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.EDMInfoItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class EDMDetailFragment extends BaseFragment{
    private Context mContext;
    private Activity mActivity;
    private ViewPager viewPager;
    /**
     * Static, so every instance of this fragment shares one flag; it is set true in onResume and
     * false in onDestroyView.
     */
    public static boolean isVisibleToUser;
    // Creates the fragment with the EDM item passed as argument
    public static EDMDetailFragment newInstance(EDMInfoItem edmInfoItem) {
        EDMDetailFragment fragment = new EDMDetailFragment ();
        Bundle args = new Bundle ();
        // The key must match the one read back in loadingEDMDetailPageData, or the pager never
        // gets an adapter.
        args.putSerializable("EdmItemBundle", edmInfoItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edm_detail,null);
        viewPager = (ViewPager)v.findViewById(R.id.edm_detail_pager);
        return v;
    }
    @Override
    public void onDestroy() {
        super.onDestroy ();
        mContext = null;
        mActivity = null;
        viewPager = null;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView ();
        isVisibleToUser = false;
    }
    @Override
    public void onResume() {
        super.onResume ();
        if(mContext==null) {
            mContext = getContext ();
        }
        if(mActivity==null) {
            mActivity = getActivity ();
        }
        isVisibleToUser = true;
        // This runs on every resume, not only the first; the adapter check inside keeps a later
        // resume from replacing pages already shown.
        loadingEDMDetailPageData();
    }
    private void loadingEDMDetailPageData(){
        if(getArguments () != null) {
            final EDMInfoItem item = (EDMInfoItem) getArguments ().getSerializable ("EdmItemBundle");
            // When the list is empty, the pager is left without an adapter and shows nothing.
            if (item.getT555302 ().size () > 0) {
                if(mActivity ==null){
                    return;
                }
                mActivity.runOnUiThread (new Runnable () {
                    @Override
                    public void run() {
                        // The child fragment manager makes the page fragments belong to this
                        // fragment rather than to the activity.
                        ScreenSlidePagerAdapter pagerAdapter=new ScreenSlidePagerAdapter (getChildFragmentManager (), item);
                        if (viewPager == null) {
                            return;
                        }
                        // Only the first run that gets here installs an adapter. Later resumes
                        // build a new adapter and drop it, so the pager keeps its pages and
                        // current position.
                        if (viewPager.getAdapter () == null) {
                            viewPager.setAdapter (pagerAdapter);
                        }
                    }
                });
            }
        }
    }
    /**
     * Supplies one page for each entry of the item's getT555302 list, and getCount reads the same
     * list.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public EDMInfoItem item;
        public ScreenSlidePagerAdapter(FragmentManager fm,EDMInfoItem item) {
            super (fm);
            this.item = item;
        }

        @Override
        public Fragment getItem(int position) {

            ArrayList<String> multiImageArray=item.getT555302 ();
            // The position is always below getCount, so it is a valid index into the same list.
            String EdmMultiImage=StringParser.getSubstringEDMPageString (multiImageArray.get (position),false);
            return EDMDetailChildFragment.newInstance (item,EdmMultiImage,multiImageArray);
        }
        @Override
        public int getCount() {
            return item.getT555302 ().size();
        }

    }
}
