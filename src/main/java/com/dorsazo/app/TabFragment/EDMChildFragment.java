/*
 * Shows one EDMInfoItem passed through the fragment arguments: an image from getT555301, a title
 * from getT555303, and a date range cut from getT555306. Tapping the image logs a Firebase
 * Analytics event named after the item's position. It then opens EDMZoomImageFragment with the
 * first entry of getT555302 split into an image URL and an optional EC URL. The static
 * isVisibleToUser flag is shared by every instance.
 */
package com.dorsazo.app.TabFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.GAUtils;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.EDMInfoItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class EDMChildFragment extends BaseFragment {

    private EDMInfoItem edmInfoItem;
    private int position;
    private String url;
    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Static, so it holds whatever the most recent setUserVisibleHint call on any instance set.
     */
    public static boolean isVisibleToUser = false;

    public static EDMChildFragment newInstance(EDMInfoItem edmInfoItem, int position) {
        EDMChildFragment edmChildFragment = new EDMChildFragment();
        //先創建一個bundle對象(需import android.os.Bundle)
        //將需要傳送的資料，以Bundle(索引鍵、值)形式保存
        Bundle args = new Bundle();
        args.putSerializable("EdmItemBundle", edmInfoItem);
        // The int is boxed and stored as a Serializable; onCreateView reads it back with
        // getSerializable and unboxes it.
        args.putSerializable("EdmItemBundlePosition", position);
        //利用bundle帶值到下個Fragment
        edmChildFragment.setArguments(args);
        return edmChildFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_child, null);
        if (mContext == null) {
            mContext = getContext();
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        // 接收參數
        Bundle bundle = getArguments();
        edmInfoItem = (EDMInfoItem) bundle.getSerializable("EdmItemBundle");
        position = (int) bundle.getSerializable("EdmItemBundlePosition");

        url = edmInfoItem.getT555301();

        ImageView iv_edm_child = (ImageView)view.findViewById(R.id.iv_edm_child);
        TextView tv_edm_title = (TextView)view.findViewById(R.id.tv_edm_title);
        TextView tv_edm_exp_date = (TextView)view.findViewById(R.id.tv_edm_exp_date);

        tv_edm_title.setText(edmInfoItem.getT555303());

        String startEndDate = edmInfoItem.getT555306();
        // getT555306 must be at least 16 characters: characters 0 to 7 are the start and 8 to 15
        // the end, each formatted by StringParser. A shorter string throws
        // StringIndexOutOfBoundsException.
        String start = StringParser.getDateFormat(startEndDate.substring(0,8));
        String end = StringParser.getDateFormat(startEndDate.substring(8,16));
        tv_edm_exp_date.setText(start + "-" + end);
        Glide.with(getActivity())
                .load(url)
                .into(iv_edm_child);

        iv_edm_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readItem(edmInfoItem);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        url = null;
        mContext = null;
        edmInfoItem = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        EDMChildFragment.isVisibleToUser = isVisibleToUser;
    }

    private void readItem(EDMInfoItem ei){
        Bundle bundle = new Bundle();
        bundle = GAUtils.GetGlobleGAData(mContext, bundle);
        // The event name is built from position + 1, padded to two digits. Position 0 gives
        // "DM_01" and position 11 gives "DM_12"; position 99 and above get no padding, so 99 gives
        // "DM_100".
        String positionString = String.valueOf(position + 1);
        if (positionString.length() == 1) {
            positionString = "0" + positionString;
        } else if (positionString.length() == 0) {
            positionString = "00";
        }

        String DM_ITEM = "DM_" + positionString;
        // The event is logged before the list is checked, so a tap on an item with an empty list
        // is still counted.
        mFirebaseAnalytics.logEvent(DM_ITEM, bundle);


        ArrayList<String> edm_List = ei.getT555302();
        if (edm_List.size() <= 0) {
            return;
        }
        // 取出第一筆EDM大廣告(無ec就放空)
        String urlString = StringParser.getSubstringEDMPageString(edm_List.get(0), false);
        String ecIdUrl = "";
        // For "a,b" the image URL becomes "a" and the EC URL "b", and any parts after the second
        // are dropped. For "a," split drops the trailing empty part, so the EC URL stays "".
        // Without a comma, the whole string is the image URL.
        if (urlString.contains(",")) {
            String[] urlStringSplit = urlString.split(",");
            if (urlStringSplit.length > 0) {
                urlString = urlStringSplit[0];
            }
            if (urlStringSplit.length > 1) {
                ecIdUrl = urlStringSplit[1];
            }
        }


        if (edm_List.size() > 0) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("EdmItemChooseUrl", urlString);
            bundle1.putString("EdmItemChooseECUrl", ecIdUrl);
            bundle1.putSerializable("EdmItemChooseArraylist", edm_List);
            bundle1.putSerializable("EdmItemBundle", ei);
            // The zoom fragment gets the split URLs, the full list and the item, and it is shown
            // with an empty tag.
            changeFragmentWithTag(new EDMZoomImageFragment(), bundle1, "");
        }
    }
}
