/*
 * Shows one coupon's date, description and image from the arguments and takes a recipient phone
 * number. The yes button looks up members by that number through MemberInquiryForGiveToFriendAsync
 * and waits for the result, warning when the field is empty or no member is found. A non-empty
 * result replaces the content frame with DiscountCouponItemToFriendChooseFragment, passing the
 * member list and the coupon, and adds that page to the back stack; the no button goes back. The
 * context and activity are taken in onViewCreated and onResume and cleared in onDestroy, and one
 * loading dialog is created lazily and dismissed after the query and in onStop.
 */
package com.dorsazo.app.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.InfoItem.GiveToFriendItem;
import com.dorsazo.app.PostAsync.MemberInquiryForGiveToFriendAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class DiscountCouponItemToFriendFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    /**
     * Created lazily and never reset to null, so each query after the first reuses this instance.
     */
    private ProgressDialog progressDialog;

    private ImageView iv_img;

    private TextView tv_date, tv_description;
    private Button bt_yes_to_friend, bt_no_to_friend;
    private EditText ed_to_friend_phone;

    private String idNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_discount_coupon_item_to_friend, null);
        // Sets ViewControl's shared coupon-page flag when the view is built.
        ViewControl.setIsDiscountCoupon(true);

        tv_date = rootView.findViewById(R.id.tv_discount_coupon_item_to_friend_date);
        tv_description = rootView.findViewById(R.id.tv_discount_coupon_item_to_friend_description);
        iv_img = rootView.findViewById(R.id.iv_discount_coupon_item_to_friend_img);
        bt_yes_to_friend = rootView.findViewById(R.id.bt_discount_coupon_item_yes_to_friend);
        bt_no_to_friend = rootView.findViewById(R.id.bt_discount_coupon_item_no_to_friend);
        ed_to_friend_phone = rootView.findViewById(R.id.ed_to_friend_phone);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops references to the context, activity and views once the fragment is destroyed.
        mContext = null;
        mActivity = null;
        iv_img = null;
        tv_date = null;
        tv_description = null;
        bt_yes_to_friend = null;
        bt_no_to_friend = null;
        ed_to_friend_phone = null;
        idNumber = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mContext == null){
            mContext = getContext();
        }
        // Filled only when null, keeping the values onViewCreated took earlier.
        if(mActivity == null){
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes a loading dialog that is still open when the page stops showing.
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

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_give_to_friend));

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
        // Without arguments neither button gets a listener, so both do nothing.
        if(bundle == null){
            return;
        }

        String date = bundle.getString("date");
        String urlImageBig = bundle.getString("urlImageBig");
        String description = bundle.getString("description");
        idNumber = bundle.getString("IDNumber");

        // The coupon is read under "map" and passed unchanged to the next page under
        // "DiscountCouponItem".
        final DiscountCouponItem couponItem = (DiscountCouponItem)bundle.getSerializable("map");

        String completeDate = StringParser.getCompleteDate(mContext, date);

        String extension = null;
        // Takes the last four characters: "a/photo.JPG" gives ".JPG", which the case-insensitive
        // check below accepts, while "a/photo.jpeg" gives "jpeg" and is not loaded.
        if(urlImageBig != null && !urlImageBig.equals("")) {
            /*
             * 確認字串尾端為 .jpg、.png 或 .gif 再來決定要不要載入 glide
             * */
            extension = urlImageBig.substring(urlImageBig.length() - 4, urlImageBig.length());
        }

        if(mContext == null|| iv_img == null){
            return;
        }

        // The null and empty tests run first, so extension is read only when it was set above;
        // when the test fails, iv_img keeps what the layout gives it.
        if(urlImageBig == null || urlImageBig.equals("")
                || !(extension.equalsIgnoreCase(".jpg")
                || extension.equalsIgnoreCase(".png")
                || extension.equalsIgnoreCase(".gif"))){

        }else{

            // The logo drawable is shown if Glide cannot load the image.
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.ic_title_logo);

            Glide.with(mContext)
                    .load(urlImageBig)
                    .apply(requestOptions)
                    .into(iv_img);
        }

        if(tv_date == null || tv_description == null){
            return;
        }

        tv_date.setText(completeDate);
        tv_description.setText(description);

        // Each button is wired only if its view was found; a missing yes button also leaves the no
        // button unwired, since this returns first.
        if(bt_yes_to_friend == null){
            return;
        }
        bt_yes_to_friend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String friendPhoneNbr = ed_to_friend_phone.getText().toString();
                if(mActivity == null){
                    return;
                }

                // An empty field gets a reminder and no query is sent.
                if(friendPhoneNbr == null || friendPhoneNbr.equals("")){

                    new AlertDialog.Builder(mContext)
                            .setTitle("提醒")
                            .setMessage("請輸入受贈者手機號碼。")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();

                    return;
                }else{
                    /*
                     * 確認此手機號碼為會員，才能跳至下一個頁面
                     * 並帶著有選項的資料集合至下一頁使用。
                     * */
                    /*
                     * 若查詢有會員資料，帶著會員資料至下一頁，供客戶選擇人
                     * */
                    ArrayList<GiveToFriendItem> itemList = doMemberInquiryForGiveToFriend(friendPhoneNbr);
                    // Null (no context, or a failed request already reported) stops here, and an
                    // empty list (no member) gets the not-found message.
                    if(itemList == null){
                        return;
                    }
                    if(itemList.size() <= 0){

                        new AlertDialog.Builder(mContext)
                                .setTitle("提醒")
                                .setMessage("查無此手機號碼資料，請確認手機號碼輸入正確。")
                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();

                        return;
                    }

                    // These keys are the ones the choose page reads from its arguments.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("GiveToFriendItemList", itemList);
                    bundle.putSerializable("DiscountCouponItem", couponItem);

                    FragmentTransaction transaction = GlobalData.fm.beginTransaction();
                    Fragment fragment = new DiscountCouponItemToFriendChooseFragment();
                    fragment.setArguments(bundle);
                    transaction.replace(R.id.frame_fragment_contain, fragment);
                    // Adding to the back stack lets back return here, and this entry is among
                    // those the choose page pops after a send.
                    transaction.addToBackStack(DiscountCouponItemToFriendChooseFragment.class.getName());
                    transaction.commit();
                }
            }
        });

        if(bt_no_to_friend == null){
            return;
        }
        bt_no_to_friend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Goes back the same way as the system back button.
                getActivity().onBackPressed();
            }
        });
    }

    /*
     * 執行此 async task，以手機號碼查詢受贈者會員資料
     * */
    private ArrayList<GiveToFriendItem> doMemberInquiryForGiveToFriend(String friendPhoneNbr) {

        // Starts empty. A request that throws is reported and returns null.
        ArrayList<GiveToFriendItem> itemList = new ArrayList<GiveToFriendItem>();
        try {

            // Returning null makes the caller stop without a message.
            if(mContext == null){
                return null;
            }

            // The cast assumes the context is the host Activity; no dialog is made while that
            // activity is finishing.
            if(progressDialog == null){
                if(!((Activity) mContext).isFinishing()){
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }

            // get() blocks the calling thread, here the UI thread of the click, until the task
            // returns; a null result from the task is passed back and the caller stops without a
            // message.
            itemList = new MemberInquiryForGiveToFriendAsync(mContext, friendPhoneNbr).execute().get();

            if(progressDialog != null){
                progressDialog.dismiss();
            }
        } catch (Exception e) {

            e.printStackTrace();
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // The button has no listener, so it only closes the dialog.
            new AlertDialog.Builder(mContext)
                    .setTitle("提醒")
                    .setMessage("查詢失敗，請稍後再試。")
                    .setPositiveButton("確定", null).show();
            return null;
        }


        // Empty when the query found no member for the number.
        return itemList;
    }
}
