/*
 * Birthday home page with a banner image and two entry rows. One row passes a new
 * BirthdayEventWebFragment to changeFragment, and the other passes a new BirthdayGiftFragment.
 * Once the view exists, onViewCreated sets the page name and loads AppData.app42 into the banner
 * with Glide.
 */
package com.dorsazo.app.PageFragmentBirthdayGift;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

/**
 * 生日相關
 */
public class BirthdayGiftHomeFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    private ImageView iv_birthday;
    private LinearLayout ll_birthday_event;
    private LinearLayout ll_birthday_gift;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_birthday_gift_home, null);

        ll_birthday_event = (LinearLayout) root.findViewById(R.id.ll_birthday_event);
        ll_birthday_gift = (LinearLayout) root.findViewById(R.id.ll_birthday_gift);
        // onClick dispatches on the view id and never reads its stored context, so one listener
        // class serves both rows.
        ll_birthday_event.setOnClickListener(new MyOnClickListener(mContext));
        ll_birthday_gift.setOnClickListener(new MyOnClickListener(mContext));

        iv_birthday = root.findViewById(R.id.iv_birthday);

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
        if (null == mContext) {
            mContext = getContext();
        }

        if (null == mActivity) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null == mContext) {
            mContext = getContext();
        }

        if (null == mActivity) {
            mActivity = getActivity();
        }

        // Needs mContext, which is assigned just above, because onResume has not run yet at this
        // point.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_birthday));

        // Glide is bound to this context and loads the image asynchronously into iv_birthday.
        Glide.with(mContext).load(AppData.app42).into(iv_birthday);
    }

    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // Ids other than the two rows fall through and do nothing. Both branches pass null
            // arguments to changeFragment.
            switch (view.getId()) {

                case R.id.ll_birthday_event:
                    BirthdayEventWebFragment birthdayEventWebFragment = new BirthdayEventWebFragment();
                    changeFragment(birthdayEventWebFragment, null);
                    break;
                case R.id.ll_birthday_gift:
                    BirthdayGiftFragment birthdayGiftFragment = new BirthdayGiftFragment();
                    changeFragment(birthdayGiftFragment, null);
                    break;
            }
        }
    }
}
