/*
 * Feeds a ViewPager of banner images, one page per URL in the image list, each loaded with Glide
 * into an inflated item layout. A tap on a page logs a Firebase event named after the 1-based page
 * number, then looks up the target at the same index in officeUrlArray. Targets starting with
 * "GO_TO_" go out as a "HOME_VIEWPAGER_CLICK" broadcast, and other non-empty targets are opened
 * through LoginECByToken in the shared WebView. Opening one also shows that WebView and blocks
 * touch scrolling on the home ScrollView passed in by the caller.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsazo.app.GlobalUtils.GAUtils;
import com.dorsazo.app.GlobalUtils.LoginECByToken;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class HomePagerAdapter extends PagerAdapter{

    private Context mContext;//获取Context对象
    private LayoutInflater mLayoutInflater;

    /**
     * Image URLs, one per page; their count is the page count.
     */
    private ArrayList<String> arrayList;
    /**
     * Click targets read at the same index as the image, so when non-empty this list is expected
     * to have an entry for every image position.
     */
    private ArrayList<String> officeUrlArray;
    private WebView webView;
    private ScrollView sv_home;

    private String ECLoginUrl;
    private String EcToken;
    private String ECLoginResponseString;
    public FirebaseAnalytics analytics;

    public HomePagerAdapter(Context context, WebView webView, FirebaseAnalytics analytics, ScrollView sv_home, ArrayList<String> imageUrlArray, ArrayList<String> officeUrlArray) {//构造函数
        this.mContext = context;
        this.webView = webView;
        this.analytics = analytics;
        this.sv_home = sv_home;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrayList = imageUrlArray;
        this.officeUrlArray = officeUrlArray;
    }

    /**
     * Works only through the touch listener: a listener that returns true consumes every
     * MotionEvent before the ScrollView handles it, so it cannot scroll, and one that returns
     * false passes events through. In the shown code it is only called with false, after a banner
     * opens the WebView.
     */
    private void setScrollViewEnableScrolling(ScrollView scrollView, boolean isEnable) {//開關ScrollView是否可以捲動
        if (isEnable) {
            scrollView.setOnTouchListener(new View.OnTouchListener() { // 当可滚动时，return false 就是OnTouchListener不处理
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            scrollView.setOnTouchListener(new View.OnTouchListener() { // 不可滚动时，return true，就是让OnTouchListener直接消费掉MotionEvent，相当于拦截掉
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    public int getCount() {//设置显示的数量
        return arrayList.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the inflated view itself as the page key, so a plain identity
        // check is enough.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {//初始化view对象

        View view = mLayoutInflater.inflate(R.layout.item_home_page, container, false);

        ImageView ivItem = view.findViewById(R.id.iv_home_page);
        // Glide loads asynchronously, so the page is added to the container before its image may
        // have arrived.
        Glide.with(mContext).load(arrayList.get(position)).into(ivItem);
        ivItem.setScaleType(ImageView.ScaleType.FIT_CENTER); // 保留图片长宽比例
        // position is final and captured here, so each page's listener always refers to its own
        // index.
        ivItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                Bundle GADATA = GAUtils.GetGlobleGAData(mContext, params);

                String logName = "First_top_banner_";
                // Pads to two digits: position 0 gives "1" and becomes "01", so the event is
                // "First_top_banner_01"; position 11 gives "12" and stays as is.
                String sPostion = String.valueOf(position+1);
                if(sPostion.length() == 1){
                    sPostion = "0"+sPostion;
                }
                else if(sPostion.length() == 0){
                    sPostion = "00";
                }
                logName += sPostion;

                // The event is logged before the target checks, so a tap is counted even when it
                // has no target.
                analytics.logEvent(logName,GADATA);

                // A null or empty target list still logs the tap but does nothing further.
                if(officeUrlArray == null)
                    return;

                if(officeUrlArray.size() <= 0)
                    return;

                String url = officeUrlArray.get(position);
                // The length check keeps substring from throwing on targets shorter than six
                // characters.
                if(url.length()>= 6 && url.substring(0,6).equals("GO_TO_")) // 判斷是否為 局處功能
                {
                    Intent intent = new Intent();
                    intent.setAction("HOME_VIEWPAGER_CLICK");
                    intent.putExtra("HomeViewPagerEvent", url);

                    if(mContext == null)
                        return;

                    mContext.sendBroadcast(intent);
                }
                else if(!url.equals(""))
                {
                    ECLoginUrl = url;

                    LoginECByToken loginECByToken = new LoginECByToken(mContext, webView, ECLoginUrl);

                    loginECByToken.LoginECByToken();
                    webView.setVisibility(View.VISIBLE);

                    // Scrolling stays blocked until something else replaces this touch listener.
                    setScrollViewEnableScrolling(sv_home,false);

                }
            }
        });

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {//从view中移除当前对象
        // The cast requires the root of item_home_page to be a LinearLayout, or a
        // ClassCastException is thrown.
        container.removeView((LinearLayout) object);
    }
}
