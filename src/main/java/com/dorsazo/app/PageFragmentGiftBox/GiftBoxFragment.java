/*
 * Shows a gift box menu of three tappable rows that lead to cash coupons, discount coupons and an
 * external shop link. onCreateView looks up the three LinearLayouts. onViewCreated sets the page
 * title and gives each row a MyOnClickListener. The listener picks its action from the tapped
 * view's id. It either swaps in a coupon fragment through changeFragment or opens AppData.app10
 * through an ACTION_VIEW intent. mContext and mActivity are filled lazily and cleared in
 * onDestroy.
 */
package com.dorsazo.app.PageFragmentGiftBox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentCashCoupon.CashCouponFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.dorsazo.app.R;

/**
 * 禮品盒
 */
public class GiftBoxFragment extends BaseFragment {
    // ********** 初始 **********
    private Context mContext;
    private Activity mActivity;


    // ********** Layout 相關 **********
    private LinearLayout ll_evoucher;           //現金券 LinearLayout
    private LinearLayout ll_discount_coupon;    //折抵券 LinearLayout
    private LinearLayout ll_e_shop;             //電商 LinearLayout


    // ********************
    // Fragment生命週期
    // ********************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加載layout
        View view = inflater.inflate(R.layout.fragment_gift_box, null);

        // 取得 UI 物件
        ll_evoucher = (LinearLayout) view.findViewById(R.id.ll_evoucher);
        ll_discount_coupon = (LinearLayout) view.findViewById(R.id.ll_discount_coupon);
        ll_e_shop = (LinearLayout) view.findViewById(R.id.ll_e_shop);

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

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();
        // Needed here because onViewCreated runs before onResume, and both the title lookup and
        // the listeners below use mContext.
        if (mActivity == null) 
            mActivity = getActivity();

        // ********** 設定標題文字 **********
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_gift_box));

        // ********** 監聽事件初始化 **********
        ll_evoucher.setOnClickListener(new MyOnClickListener(mContext));
        // Each row gets its own listener instance holding the same context; the switch in onClick,
        // not the instance, decides what a tap does.
        ll_discount_coupon.setOnClickListener(new MyOnClickListener(mContext));
        ll_e_shop.setOnClickListener(new MyOnClickListener(mContext));
    }

    // ********** UI 監聽 **********
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Used only to start the E-Shop intent; it is the context captured in onViewCreated when
         * the listener was built.
         */
        public Context context;

        public MyOnClickListener(Context c) {
            context = c;
        }

        @Override
        public void onClick(View view) {
            // A view id not listed in the switch matches no case, so the tap does nothing.
            switch (view.getId()) {
                case R.id.ll_evoucher:
                    // ********** 現金券 **********
                    changeFragment(new CashCouponFragment(), null);

                    break;
                case R.id.ll_discount_coupon:
                    // ********** 折扣券 **********
                    Bundle arguments = new Bundle();
                    // The discount coupon page receives the string "N" under the key "CouponType",
                    // while the cash coupon page above gets no arguments.
                    arguments.putSerializable("CouponType", "N");

                    changeFragment(new DiscountCouponFragment(), arguments);

                    break;
                case R.id.ll_e_shop:
                    // ********** E-Shop **********
                    try {
                        // ACTION_VIEW with the parsed URI lets the system choose an app able to
                        // show the address held in AppData.app10.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppData.app10));
                        context.startActivity(intent);

                    } catch (Exception ex) {
                        // Any exception, such as no app able to open the link or a null URL, is
                        // logged, and the tap opens nothing.
                        Log.e("GiftBoxFragment", "Unable to open E-Shop link", ex);
                    }

                    break;
            }//end of switch (view.getId())
        }
    }

}//end of public class GiftBoxFragment extends BaseFragment
