/*
 * Loads the list of EDM items from the network and shows them as swipeable pages above a row of
 * dot indicators. onResume caches the context and activity and sets the page name through
 * ViewControl. With a connection it starts loadingEDMPageData; without one it shows a dialog that
 * cannot be cancelled and whose button pops the back stack of GlobalData.fm. The GetEDMAsync
 * result sets the shared size field, installs a ScreenSlidePagerAdapter with one EDMChildFragment
 * per item, replaces the page listener and calls buildCircles. Both the listener and buildCircles
 * color the dots through setIndicator.
 */
package com.dorsazo.app.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.EDMInfoItem;
import com.dorsazo.app.PostAsync.GetEDMAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class EDMFragment extends BaseFragment{
    private Context mContext;
    private Activity mActivity;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private LinearLayout circles;
    /**
     * The number of loaded items. The page listener and buildCircles both read it, and onDestroy
     * resets it to 0.
     */
    private int size;
    /**
     * The listener is kept so the next load can remove it before adding a new one. Otherwise each
     * resume would stack one more listener on the pager.
     */
    private ViewPager.OnPageChangeListener pageListener;
    /**
     * Static flags shared by every instance: both change in onDestroyView, and isVisibleToUser
     * turns true again in onResume.
     */
    public static boolean isVisibleToUser,isBacked;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.fragment_edm,null);
        viewPager = (ViewPager)view.findViewById(R.id.edm_pager);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy ();
        mContext = null;
        mActivity = null;
        viewPager = null;
        circles = null;
        size = 0;
        pagerAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView ();
        isVisibleToUser = false;
        isBacked = true;
    }

    @Override
    public void onResume() {
        super.onResume ();
        isVisibleToUser = true;
        if(mContext == null) {
            mContext = getContext ();
        }
        if(mActivity == null) {
            mActivity = getActivity ();
        }
        ViewControl.setPageName_string (mContext.getResources ().getString (R.string.page_edm));
        // Every resume checks the connection and fetches again, so coming back to this page
        // reloads the items.
        if (CheckUtils.checkInternetConnection(mContext)) {
            loadingEDMPageData();
        } else {
            new AlertDialog.Builder (mContext)
                    .setMessage (R.string.dialog_not_connect_network_msg)
                    .setPositiveButton (R.string.text_understand, new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving through the back stack is the only way out of the dialog,
                            // because setCancelable(false) blocks dismissing it by back press or
                            // outside touch.
                            GlobalData.fm.popBackStack ();
                        }
                    })
                    .setCancelable (false)
                    .show ();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint (isVisibleToUser);
        }

    private void loadingEDMPageData(){
        if (mContext == null) {
            return;
        }
        new GetEDMAsync (mContext) {
            @Override
            protected void onPostExecute(final ArrayList<EDMInfoItem> items) {
                // onDestroy sets mContext to null, so a result that arrives after the fragment is
                // gone is dropped here.
                if (mContext == null) {
                    return;
                }
                // A null result counts as empty. With size 0 nothing changes, so any earlier
                // adapter and dots stay as they were.
                size = (items == null) ? 0 : items.size();
                if (size > 0) {
                    if(mActivity == null){
                        return;
                    }
                    mActivity.runOnUiThread (new Runnable () {

                        @Override
                        public void run() {
                            // Each successful load builds a fresh adapter from the new list rather
                            // than updating the old one.
                            pagerAdapter = new ScreenSlidePagerAdapter (getChildFragmentManager (), items);
                            if (viewPager == null) {
                                return;
                            }
                            viewPager.setAdapter (pagerAdapter);
                            if (pageListener != null) {
                                // Removes the listener of an earlier load, so each page change
                                // calls setIndicator only once.
                                viewPager.removeOnPageChangeListener (pageListener);
                            }
                            pageListener = new ViewPager.OnPageChangeListener () {
                                @Override
                                public void onPageScrolled(int i, float v, int i1) {

                                }

                                @Override
                                public void onPageSelected(int i) {
                                    //设置ViewPager当前页的时候，圆点指示器跟着一起变化
                                    setIndicator (i, size);
                                }

                                @Override
                                public void onPageScrollStateChanged(int i) {

                                }
                            };
                            viewPager.addOnPageChangeListener (pageListener);
                            // The dots are built only after the adapter is set, and the first dot
                            // is highlighted.
                            buildCircles (size);
                        }
                    });
                }
            }
        }.execute ();
    }

    private void buildCircles(int size) {
        if(mActivity == null){
            return;
        }
        // The dot container is looked up in the activity's view hierarchy, not in this fragment's
        // own view, so the activity layout must hold edm_circles.
        circles = (LinearLayout) LinearLayout.class.cast(mActivity.findViewById(R.id.edm_circles));
        if(circles == null){
            return;
        }
        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounded to nearest: at density 2.0, 5 * 2 + 0.5 = 10.5, which
        // is cast to 10 px on each side of a dot.
        int padding = (int) (5 * scale + 0.5f);
        if(mContext == null){
            return;
        }
        // One row of dots: the ones of an earlier onResume go first.
        circles.removeAllViews();
        for (int i = 0; i < size; i++){
            ImageView circle = new ImageView(mContext);
            circle.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            circle.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            circles.addView(circle);
        }
        // Highlights dot 0, the page a newly set adapter shows first.
        setIndicator (0,size);
    }

    /**
     * Colors the dot at position with _2 and every other dot with _9; a position of size or more
     * does nothing. For example, size 3 and position 1 colors dot 1 with _2 and dots 0 and 2 with
     * _9. It needs circles to hold at least size children.
     */
    private void setIndicator(int position,int size){
        if(position<size){
            for(int i = 0; i<size;i++){
                ImageView tempImageView = (ImageView) circles.getChildAt (i);
                if (i == position) {

                    tempImageView.setColorFilter (getResources ().getColor (R.color._2));
                }else{

                    tempImageView.setColorFilter (getResources ().getColor (R.color._9));
                }
            }
        }
    }
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * A raw list: getItem casts each element to EDMInfoItem and passes its index to
         * EDMChildFragment.
         */
        public ArrayList items;
        public ScreenSlidePagerAdapter(FragmentManager fm,ArrayList items) {
            super (fm);
            this.items=items;
        }

        @Override
        public Fragment getItem(int position) {
            EDMInfoItem item = (EDMInfoItem)items.get (position);
            return EDMChildFragment.newInstance (item,position);
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every existing page as removed on a
            // data change and rebuild it through getItem.
            return POSITION_NONE;
        }
    }
}
