/*
 * Shows a single image whose URL comes from the fragment arguments. Tapping it opens
 * EDMZoomImageFragment with the same URL, list and EDMInfoItem. Unlike EDMChildFragment, it logs
 * no analytics event and passes no EC URL. The static isVisibleToUser flag is shared across
 * instances.
 */
package com.dorsazo.app.TabFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.InfoItem.EDMInfoItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class EDMDetailChildFragment extends BaseFragment {

    private String url;
    private Context mContext;


    /**
     * Static, so every instance overwrites the same flag from setUserVisibleHint.
     */
    public static boolean isVisibleToUser = false;

    public static EDMDetailChildFragment newInstance(EDMInfoItem edmInfoItem, String url, ArrayList<String> edm_List) {
        EDMDetailChildFragment edmDetailChildFragment = new EDMDetailChildFragment();


        //先創建一個bundle對象(需import android.os.Bundle)
        //將需要傳送的資料，以Bundle(索引鍵、值)形式保存
        Bundle args = new Bundle();
        args.putSerializable("EdmItemBundle", edmInfoItem);
        args.putSerializable("EdmItemChooseArraylist", edm_List);
        args.putString("EdmItemChooseUrl", url);

        //利用bundle帶值到下個Fragment
        edmDetailChildFragment.setArguments(args);
        return edmDetailChildFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_child, null);
        if (mContext == null) {
            mContext = getContext();
        }

        // 接收參數
        Bundle bundle = getArguments();
        final EDMInfoItem edmInfoItem = (EDMInfoItem) bundle.getSerializable("EdmItemBundle");
        url = (String) bundle.getString("EdmItemChooseUrl");
        // Unchecked cast; the argument is expected to be the ArrayList<String> stored by
        // newInstance.
        final ArrayList<String> edm_List = (ArrayList<String>) bundle.getSerializable("EdmItemChooseArraylist");



        final ImageView iv_edm_child = (ImageView)view.findViewById(R.id.iv_edm_child);


        // Glide loads into the view asynchronously; if url is null, no image is shown.
        Glide.with(mContext)
                .load(url)
                .into(iv_edm_child);

        iv_edm_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty list makes the tap do nothing.
                if (edm_List == null || edm_List.size() <= 0) {
                    return ;
                }

                Bundle bundle = new Bundle();
                // This reads the url field at tap time, not the value captured at creation;
                // onDestroy sets it to null.
                bundle.putString("EdmItemChooseUrl", url);
                bundle.putSerializable("EdmItemChooseArraylist",edm_List);
                bundle.putSerializable("EdmItemBundle", edmInfoItem);
                changeFragmentWithTag(new EDMZoomImageFragment(), bundle, "");
            }
        });



        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        mContext = null;
        url = null;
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
        // Writes the class-wide flag, not a per-instance one.
        EDMDetailChildFragment.isVisibleToUser = isVisibleToUser;
    }
}
