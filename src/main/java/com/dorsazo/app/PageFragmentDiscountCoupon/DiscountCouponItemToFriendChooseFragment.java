/*
 * Lists the recipients passed in the arguments under "GiveToFriendItemList". Tapping a row asks
 * the user to confirm the recipient's phone and name before sending the coupon stored under
 * "DiscountCouponItem". Sending builds a request block from the coupon and the recipient's card
 * number, starts GiveToFriendAsync, and lets a worker thread wait for the result and hand it back
 * to the UI thread. A result of "00" shows a success dialog and then pops up to three back-stack
 * entries; any other outcome pops up to two. The context and activity fields are filled in
 * onViewCreated and onResume, cleared in onDestroy and checked by the callbacks before use, while
 * one loading dialog is created lazily and dismissed after the list shows, after the request and
 * in onStop.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.GiveToFriendChooseListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.InfoItem.GiveToFriendItem;
import com.dorsazo.app.PostAsync.GiveToFriendAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class DiscountCouponItemToFriendChooseFragment extends BaseFragment {

    /**
     * Set from getContext() and getActivity() while attached and nulled in onDestroy; the click
     * and result callbacks return early when they find these null.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Created lazily by ViewControl.setLoadingDialog and never reset to null after dismiss, so
     * later null checks reuse this instance instead of making another.
     */
    private ProgressDialog progressDialog;
    private ListView lv_friendList;
    /**
     * Coupon taken from the arguments; it is the object connectApiNDoGiveToFriend reads and
     * temporarily edits when building the request.
     */
    private DiscountCouponItem discountCouponItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_discount_coupon_item_to_friend_choose, null);
        // Sets ViewControl's shared coupon-page flag; the success handler sets it again if it was
        // cleared while this page was open.
        ViewControl.setIsDiscountCoupon(true);

        lv_friendList = rootView.findViewById(R.id.lv_friendList);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;
        lv_friendList = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Filled only when still null, so the values taken earlier in onViewCreated are kept.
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

        // Closes a loading dialog left open when the page stops showing, for example if the user
        // leaves during a request.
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

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_give_to_friend_choose));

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
        // Without arguments no adapter or click listener is set and the list stays empty.
        if(bundle == null){
            return;
        }

        // These keys must match the ones DiscountCouponItemToFriendFragment puts in the bundle; an
        // absent key gives null, which the methods below treat as nothing to show or send.
        ArrayList<GiveToFriendItem> itemList = (ArrayList<GiveToFriendItem>)bundle.getSerializable("GiveToFriendItemList");
        discountCouponItem = (DiscountCouponItem)bundle.getSerializable("DiscountCouponItem");
        showFriendListView(itemList);
    }

    /*
     * 將受贈者 list 顯示至畫面上
     * */
    private void showFriendListView(final ArrayList<GiveToFriendItem> itemList) {


        if(mContext == null){
            return;
        }

        if(progressDialog == null){
            // The cast assumes the fragment's context is its host Activity; no dialog is created
            // while that activity is finishing.
            if(!((Activity) mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
        }

        // A null or empty list leaves the ListView without an adapter, and the loading dialog is
        // still dismissed below.
        if(itemList != null && itemList.size() > 0){

            if(mActivity == null){
                return;
            }

            // Called from onViewCreated on the UI thread, so runOnUiThread runs this at once and
            // the adapter is in place before the dialog is dismissed.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if(lv_friendList == null){
                        return;
                    }

                    lv_friendList.setAdapter(new GiveToFriendChooseListAdapter(mContext, itemList));
                    lv_friendList.setOnItemClickListener(new GiveToFriendChooseOnItemClickListener(itemList));
                }
            });
        }

        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /*
     * 選好朋友後，動作
     * */
    public class GiveToFriendChooseOnItemClickListener implements AdapterView.OnItemClickListener{

        /**
         * Kept as a raw list, so each read is cast back to GiveToFriendItem.
         */
        public ArrayList items;


        public GiveToFriendChooseOnItemClickListener(ArrayList<GiveToFriendItem> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {

            // The row position indexes the same list that was given to the adapter, so a tap maps
            // to the recipient shown in that row.
            GiveToFriendItem item = (GiveToFriendItem) items.get(position);

            /*
             * 取得 受贈者手機號碼、會員卡號、姓名、性別
             * */
            final String friendPhoneNbr = item.getFriendPhoneNbr();
            final String memberCardNbr = item.getFriendMemberCardNbr();
            final String friendName = item.getFriendName();
            final String friendGender = item.getFriendGender();

            // After onDestroy a tap does nothing, since no dialog can be built without a context
            // and an activity.
            if(mContext == null){
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            if(mActivity == null){
                return;
            }

            LayoutInflater customViewInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View v_customView = customViewInflater
                    .inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);

            builder.setView(v_customView);

            TextView tv_pos_btn = v_customView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
            TextView tv_neg_btn = v_customView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
            TextView tv_msg1 = v_customView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
            TextView tv_msg2 = v_customView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
            TextView tv_title = v_customView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

            // Created before the texts are set; the TextViews belong to the custom view already
            // attached, so the edits still show in the dialog.
            final AlertDialog dialog = builder.create();

            String title = mContext.getResources().getString(R.string.text_remind);
            String msg1 = mContext.getResources().getString(R.string.discount_alert_to_friend_msg1);
            String phone = "受贈者手機：" + friendPhoneNbr;
            // For phone "0912" and name "A", the second message reads "受贈者手機：0912" and "受贈者姓名：A"
            // on two lines.
            String name = phone + "\n受贈者姓名：" + friendName;

            tv_title.setText(title);
            tv_msg1.setText(msg1);
            tv_msg2.setText(name);

            tv_pos_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The card number and name are the final copies taken from the tapped row when
                    // this dialog was built.
                    connectApiNDoGiveToFriend(discountCouponItem, memberCardNbr, friendName);
                    dialog.dismiss();
                }
            });

            tv_neg_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /*
     * 執行此 async task 呼叫贈送 API
     * */
    private void connectApiNDoGiveToFriend(DiscountCouponItem item, String memberCardNbr, String friendName) {

        // A coupon missing from the arguments makes the confirm button do nothing.
        if(item == null){
            return;
        }

        try {

            if(mContext == null){
                return;
            }

            if(progressDialog == null){
                if(!((Activity) mContext).isFinishing()){
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }

            // The amounts are sent with "00" appended ("12" goes as "1200"); the shared item gets
            // its own values back once the block is built, so another try sends them the same.
            String t554903 = item.getT554903(), t554904 = item.getT554904(), t554905 = item.getT554905();
            // The recipient's card number stays set on the coupon; only the three amounts are put
            // back after the block is built.
            item.setT554929(memberCardNbr);
            item.setT554903(t554903+"00");
            item.setT554904(t554904+"00");
            item.setT554905(t554905+"00");

            String t5549 = item.getT5549();
            item.setT554903(t554903);
            item.setT554904(t554904);
            item.setT554905(t554905);

            // get() waits for the task's result on a worker thread, so the loading dialog below is
            // dismissed only after the request ends.
            final GiveToFriendAsync task = new GiveToFriendAsync(mContext, t5549);
            task.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays null when get() throws, which the UI step below treats like any failed
                    // result.
                    String taskResult = null;
                    try {
                        taskResult = task.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final String result = taskResult;
                    // Read once into a local, so an onDestroy that clears the field between the
                    // check and the call cannot cause a null dereference.
                    Activity activity = mActivity;
                    if(activity == null){
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

            // Checked again because the fragment may have been destroyed while the worker thread
            // waited.
            if(mContext == null){
                return;
            }

            if(progressDialog != null){
                progressDialog.dismiss();
            }

            // Only the exact code "00" counts as success; null, empty and every other code take
            // this branch.
            if(result == null || result.equals("") || !result.equals("00")){

                /*
                 * 依照 stack size 之不同去做 pop 動作，
                 * 使用者將看到和剛進來此頁面的一樣
                 *
                 * for 迴圈 pop 次數，應為以下規則
                 * 依照 transaction 加至 backstack 內有幾個值，
                 * 代表要 popbackstack 幾次！
                 * */
                int count = 2;
                // Pops at most two entries, and fewer when the stack is shorter: one entry gives
                // one pop, and none gives no pop.
                if(GlobalData.fm.getBackStackEntryCount() < 2){
                    count = GlobalData.fm.getBackStackEntryCount();
                }

                // popBackStack only queues each pop, so the loop does not change the count fixed
                // above.
                for(int i = count; i > 0 ; i--){
                    GlobalData.fm.popBackStack();
                }

                return;
            }

            String message = "您已成功贈送給 " + friendName;

            new AlertDialog.Builder(mContext)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            // Restores the shared coupon-page flag if another page cleared it
                            // during the request.
                            if(!ViewControl.getIsDiscountCoupon()){
                                ViewControl.setIsDiscountCoupon(true);
                            }

                            /*
                             * 依照 stack size 之不同去做 pop 動作，
                             * 使用者將看到和剛進來此頁面的一樣
                             *
                             * for 迴圈 pop 次數，應為以下規則
                             * 依照 transaction 加至 backstack 內有幾個值，
                             * 代表要 popbackstack 幾次！
                             * */
                            int count = 3;
                            // With five entries three are popped, leaving two; with two entries
                            // both are popped.
                            if(GlobalData.fm.getBackStackEntryCount() < 3){
                                count = GlobalData.fm.getBackStackEntryCount();
                            }

                            for(int i = count; i > 0 ; i--){
                                GlobalData.fm.popBackStack();
                            }
                        }
                    }).show();
                        }
                    });
                }
            }).start();
        } catch (Exception e) {

            // Any exception before the task starts ends here and shows nothing to the user.
            e.printStackTrace();
        }
    }
}
