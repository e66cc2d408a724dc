/*
 * Shows the member's referral code as text and as a QR image, the yearly count of successful
 * invitations and two share texts, all read from stored preferences and AppData when the view is
 * inflated. onViewCreated then gives all three buttons the same listener class, but only the share
 * button does anything. It fills the AppData.app70 template with the stored code and username and
 * opens a plain-text share chooser. The code loaded in onCreateView is what the listener later
 * reads through getRecommendCode, so view creation must come before any share click. Context and
 * activity are cached in fields, looked up again in onCreateView, onViewCreated and onResume, and
 * cleared in onDestroy.
 */
package com.dorsazo.app.PageFragmentInviteFriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.BarcodeUtils;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

@SuppressWarnings("ALL")
public class InviteFriendsFragment extends BaseFragment {
    /**
     * Cached host context; null after onDestroy until a later lifecycle callback looks it up
     * again.
     */
    private Context mContext;
    private Activity mActivity;

    //我的推薦碼(絕對是按鈕)
    private Button bt_left;
    private Button bt_right;
    private Button bt_share;

    //我的推薦碼(絕對是內容)
    private ImageView iv_recommend_code;
    private TextView tv_recommend_code;
    private TextView tv_invite_people_count;
    private TextView tv_share_recommend_desc;
    private TextView tv_share_app_desc;
    private LinearLayout ll_share_recommend_code;
    private LinearLayout ll_share_app;

    //推薦碼資料
    private String recommendCode = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters that would come from a container are
        // not applied to the root.
        View view = inflater.inflate(R.layout.fragment_invite_friends, null);

        // Looked up here because onCreateView runs before onViewCreated and the preference reads
        // below need a context.
        if(mContext == null){ mContext = getContext(); }
        if(mActivity == null){ mActivity = getActivity(); }

        //我的推薦碼存放View ： 整個版面
        ll_share_recommend_code = view.findViewById(R.id.ll_share_recommend_code);
        ll_share_app = view.findViewById(R.id.ll_share_app);

        //我的推薦碼(絕對是按鈕)
        bt_left = view.findViewById(R.id.bt_left);
        bt_right = view.findViewById(R.id.bt_right);
        bt_share = view.findViewById(R.id.bt_share);

        //我的推薦碼(絕對是內容)
        tv_recommend_code = view.findViewById(R.id.tv_recommend_code);
        tv_invite_people_count = view.findViewById(R.id.tv_invite_people_count);
        tv_share_recommend_desc = view.findViewById(R.id.tv_share_recommend_desc);
        tv_share_app_desc = view.findViewById(R.id.tv_share_app_desc);
        iv_recommend_code = view.findViewById(R.id.iv_recommend_code);

        //推薦碼(為自己的手機號碼形式)
        recommendCode = SharePreferencesUtility.getMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone);
        tv_recommend_code.setText(recommendCode);

        //推薦碼以QRcode顯示
        Bitmap barcode = BarcodeUtils.buildQRcode(mContext, recommendCode);
        iv_recommend_code.setImageBitmap(barcode);
        tv_share_recommend_desc.setText(AppData.app71);

        //推薦參加活動文字
        String currentPeriod = SharePreferencesUtility.getRecommendYear(mContext, SharedFunctions.mRecommendYear);
        String recommendPeople = SharePreferencesUtility.getRecommendCount(mContext, SharedFunctions.mRecommendCount);
        // The stored year and count strings are inserted into the fixed text as they are, with no
        // parsing or formatting.
        tv_invite_people_count.setText(currentPeriod + "年度已邀請成功：" + recommendPeople + "人");

        //推薦文字
        tv_share_app_desc.setText(AppData.app70);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mContext == null){ mContext = getContext(); }
        if(mActivity == null){ mActivity = getActivity(); }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){ mContext = getContext(); }
        if(mActivity == null){ mActivity = getActivity(); }

        // Needs mContext to be non-null, which the lookup just above ensures on a fresh view.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_my_recommend_code));

        //我的推薦碼(絕對是按鈕)
        bt_left.setOnClickListener(new MyOnClickListener(mContext));
        bt_right.setOnClickListener(new MyOnClickListener(mContext));
        // Runs bt_left's listener at once, before bt_share has a listener of its own.
        bt_left.performClick();
        bt_share.setOnClickListener(new MyOnClickListener(mContext));
    }

    /**
     * One listener type for all three buttons, which picks its action by the clicked view's id.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        /**
         * Keeps the context it was given, so later changes to the fragment's mContext do not reach
         * this listener.
         */
        public MyOnClickListener(Context context){
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            //邀請朋友
            if(v.getId() == R.id.bt_share){
                String name = SharePreferencesUtility.getMemberUsername(context, SharedFunctions.mMemberUsername);
                String alert = AppData.app70;
                // Every occurrence of a placeholder is replaced, code first and then name; for
                // example "[NAME]: [RECOMMEND_CODE]" with code "0912" and name "A" becomes "A:
                // 0912".
                alert = alert.replace("[RECOMMEND_CODE]", getRecommendCode(InviteFriendsFragment.this));
                alert = alert.replace("[NAME]", name);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, alert);
                shareIntent.setType("text/plain");
                // A null title lets the system chooser use its default heading.
                Intent chooserIntent = Intent.createChooser(shareIntent, null);
                // The intent is built first, and this check only decides whether the chooser is
                // started.
                if(context == null){ return; }
                context.startActivity(chooserIntent);
            }
        }
    }

    /**
     * Static accessor that reads the private field of the given instance; the listener passes its
     * enclosing fragment.
     */
    public static String getRecommendCode(InviteFriendsFragment fragment){
        return fragment.recommendCode;
    }
}
