/*
 * Displays one coupon's formatted date and description, plus its image when the URL ends in .jpg,
 * .png or .gif, all read from the fragment's arguments; nothing is requested or sent. The context
 * and activity are taken in onViewCreated and onResume and cleared in onDestroy.
 */
package com.dorsazo.app.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

public class DiscountOnlineCouponItemFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    private ScrollView scrollView;
    private LinearLayout ll_button_group;
    private WebView wv_discount_coupon;
    private ImageView iv_img;

    private TextView tv_date, tv_description;

    private String idNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_discount_online_coupon_item, null);
        // Sets ViewControl's shared coupon-page flag when the view is built.
        ViewControl.setIsDiscountCoupon(true);

        scrollView = rootView.findViewById(R.id.scrollView);
        ll_button_group = rootView.findViewById(R.id.ll_button_group);
        wv_discount_coupon = rootView.findViewById(R.id.wv_discount_coupon);
        tv_date = rootView.findViewById(R.id.tv_discount_coupon_item_date);
        tv_description = rootView.findViewById(R.id.tv_discount_coupon_item_description);
        iv_img = rootView.findViewById(R.id.iv_discount_coupon_item_img);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;
        iv_img = null;
        tv_date = null;
        tv_description = null;
        idNumber = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }

        // Records this page's name in ViewControl's shared state; mContext was filled just above
        // from the attached fragment.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_discount_coupon));

        /*
         * 與物件產生關聯
         * */
        findViews();
    }

    /*
     * 與物件產生關聯
     * */
    private void findViews(){
        Bundle bundle = getArguments();
        // Without arguments the views keep their layout content.
        if(bundle == null){
            return;
        }

        String date = bundle.getString("date");
        String urlImageBig = bundle.getString("urlImageBig");
        String description = bundle.getString("description");
        idNumber = bundle.getString("IDNumber");

        String completeDate = StringParser.getCompleteDate(mContext, date);

        String extension = null;
        // The last four characters are taken as the extension: "x/banner.gif" gives ".gif", while
        // "x/banner.webp" gives "webp" and is not loaded.
        if(urlImageBig != null && !urlImageBig.equals("")) {
            /*
             * 確認字串尾端為 .jpg、.png 或 .gif 再來決定要不要載入 glide
             * */
            extension = urlImageBig.substring(urlImageBig.length() - 4, urlImageBig.length());
        }

        if(mContext == null|| iv_img == null){
            return;
        }

        // extension is read only after the null and empty tests pass; any other ending leaves
        // iv_img as the layout sets it.
        if(urlImageBig == null || urlImageBig.equals("")
                || !(extension.equalsIgnoreCase(".jpg")
                || extension.equalsIgnoreCase(".png")
                || extension.equalsIgnoreCase(".gif"))){

        }else{

            // No error image is set here, so a failed load has no logo fallback like the one on
            // the give-to-friend page.
            Glide.with(mContext)
                    .load(urlImageBig)
                    .into(iv_img);
        }

        // The date and description are set only when both views were found.
        if(tv_date == null || tv_description == null){
            return;
        }

        tv_date.setText(completeDate);
        tv_description.setText(description);
    }
}
