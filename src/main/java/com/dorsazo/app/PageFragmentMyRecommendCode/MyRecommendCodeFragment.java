/*
 * Shows the member's recommend code in a read-only text box and lets the user share it as plain
 * text through the system chooser. onCreateView finds the views, and onViewCreated reads the code
 * from stored preferences into the recommendCode field and wires the button. The click listener
 * later reads that field back through getRecommendCode and fills the message template from
 * AppData.app70 with it and the member name.
 */
package com.dorsazo.app.PageFragmentMyRecommendCode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

public class MyRecommendCodeFragment extends BaseFragment{
    private Activity mActivity = null;
    private Context mContext = null;

    private EditText ed_recommend_code;
    private Button bt_share;

    /**
     * Starts empty and is replaced in onViewCreated; the share message uses whatever value the
     * field holds at click time.
     */
    private String recommendCode = "";

    public MyRecommendCodeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_recommend_code, null);

        ed_recommend_code = root.findViewById(R.id.ed_recommend_code);
        bt_share = root.findViewById(R.id.bt_share);

        return root;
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
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //init object and variable
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // The string resource is passed to ViewControl as this page's name.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_my_recommend_code));

        //取得推薦代碼
        recommendCode = SharePreferencesUtility.getMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone);

        // The stored code is displayed, but the box is disabled so the user cannot edit it;
        // SharedFunctions.mMemberRecommendPhone is passed with the context to pick the stored
        // entry.
        ed_recommend_code.setText(recommendCode);
        ed_recommend_code.setEnabled(false);
        // The listener keeps the context captured at this point; if that context is null, clicks
        // do nothing.
        bt_share.setOnClickListener(new MyOnClickListener(mContext));
    }

    /**
     * Static accessor that returns the given fragment's recommendCode; the listener passes the
     * enclosing instance.
     */
    public static String getRecommendCode(MyRecommendCodeFragment cFragment) { return cFragment.recommendCode; }

    /***************************************************************
     * init View's OnClickListener
     ***************************************************************/
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Used both to read the stored member name and to start the chooser.
         */
        public Context context = null;

        public MyOnClickListener(Context ctx) { context = ctx; }

        @Override
        public void onClick(View v) {
            // Only the share button is handled; clicks from any other view fall through and do
            // nothing.
            if (v.getId() == R.id.bt_share) {
                //取得會員名稱
                String memberName = SharePreferencesUtility.getMemberUsername(context, SharedFunctions.mMemberUsername);
                // String.replace swaps every occurrence, first of [RECOMMEND_CODE] and then of
                // [NAME]. For example, "From [NAME], code [RECOMMEND_CODE]" with code "123" and
                // name "K" becomes "From K, code 123".
                String shareMsg = AppData.app70.replace("[RECOMMEND_CODE]", getRecommendCode(MyRecommendCodeFragment.this));
                shareMsg = shareMsg.replace("[NAME]", memberName);

                //利用Intent呼叫其他App進行分享
                Intent mIntent = new Intent();
                mIntent.setAction(Intent.ACTION_SEND);//設定分享行為
                mIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);//加入欲分享文字
                mIntent.setType("text/plain");//設定分享類型，純文字

                // Wrapping the intent in a chooser with a null title makes the system show its
                // share picker each time instead of reusing a default app.
                Intent receiver = Intent.createChooser(mIntent,null);

                //沒有Context時不開啟分享
                if (context == null)
                    return;

                // Reached only when a context was captured, because the null check above returns
                // first.
                context.startActivity(receiver);  //執行開啟其他分享軟體
            }
        }
    }
}
