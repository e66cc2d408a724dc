/*
 * Shows the member's message inbox. onViewCreated checks the network and calls initListView, which
 * fetches the list on a worker thread and hands it to a NewsListAdapter on the UI thread, while
 * handler switches between the list and the empty panel. Tapping a row marks it read and then
 * opens a detail page, or jumps to a feature fragment when the keyword starts with GO_TO_.
 * choosedArray keeps one selection flag per row, and the read-all and delete-all buttons send the
 * IDs of flagged rows. Four receivers are registered in onResume and unregistered in onStop; they
 * toggle selections, confirm single deletes and report server results.
 */
package com.dorsazo.app.PageFragmentNews;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsazo.app.Activity.AppCertificationActivity;
import com.dorsazo.app.Adapter.NewsListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayGiftHomeFragment;
import com.dorsazo.app.PageFragmentCashCoupon.CashCouponFragment;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFreeFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import com.dorsazo.app.PageFragmentEvent.EventWebFragment;
import com.dorsazo.app.PageFragmentInviteFriends.InviteFriendsFragment;
import com.dorsazo.app.PageFragmentLuckyGame.LuckyGameFragment;
import com.dorsazo.app.PageFragmentLuckyNumber.LuckyNumberFragment;
import com.dorsazo.app.PageFragmentLuckyNumberRedeem.LuckyNumberRedeemFragment;
import com.dorsazo.app.PageFragmentMyRecommendCode.MyRecommendCodeFragment;
import com.dorsazo.app.PostAsync.DeleteMessageArrayAsync;
import com.dorsazo.app.PostAsync.DeleteMessageAsync;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.PostAsync.GetMessageListAsync;
import com.dorsazo.app.PostAsync.SendMessageReadTagArrayAsync;
import com.dorsazo.app.PostAsync.SendMessageReadTagAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.ScannerActivity;
import com.dorsazo.app.TabFragment.EDMFragment;
import com.dorsazo.app.TabFragment.MemberFunctionsFragment;
import com.dorsazo.app.TabFragment.ParkingSpaceInquiryFragment;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class NewsFragment extends BaseFragment {

    /**
     * Serves as the permission request code in requestPermissions and as the message code
     * scanHandler acts on. It shares the value 1 with NOTHING_TO_SHOW, but each value goes to a
     * different Handler, so the two never meet.
     */
    private static final int SCAN_QRCODE_CAM_PERMISSION = 1;
    /**
     * Message codes for handler. SHOW_LIST_VIEW shows the list and hides the empty panel, and
     * NOTHING_TO_SHOW does the reverse.
     */
    private static final int SHOW_LIST_VIEW = 0;
    private static final int NOTHING_TO_SHOW = 1;
    /**
     * Set true when a load starts or the fragment resumes, and false when onStop runs or the load
     * thread finishes. The load thread returns at once if it reads false on start.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Keeps the four receivers from being registered or unregistered twice, since onResume and
     * onStop can each run more than once.
     */
    private boolean receiversRegistered = false;
    /**
     * Cached in onResume and onViewCreated and cleared in onDestroy. Background threads, listeners
     * and scanHandler check it for null before use.
     */
    private Context mContext;
    private Activity mActivity;
    private ArrayList<NewsItem> newsItemArrayList;
    /**
     * Holds one flag per entry of newsItemArrayList at the same index. Each load rebuilds it as
     * all false, and the choose-all box or GET_NEWS_CHOOSE_ID then flips entries. For example,
     * with three messages and {false, true, true}, read-all or delete-all sends the IDs of
     * messages 1 and 2.
     */
    private Boolean[] choosedArray;
    private ListView listView;
    private LinearLayout ll_none_info;
    private Button bt_read_all;
    private Button bt_delete_all;
    private CheckBox cb_choose_all;
    /**
     * Rebuilt on each successful load. The choose-all listener pushes its state into it through
     * setCbState.
     */
    public NewsListAdapter adapter;
    private ProgressDialog progressDialog;
    //firebase report :
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, null);
        listView = (ListView) view.findViewById(R.id.lv_news);
        ll_none_info = (LinearLayout) view.findViewById(R.id.ll_none_info);
        bt_read_all = (Button) view.findViewById(R.id.bt_read_all);
        bt_delete_all = (Button) view.findViewById(R.id.bt_delete_all);
        cb_choose_all = (CheckBox) view.findViewById(R.id.cb_choose_all);
        // Checking or unchecking the select-all box updates the adapter's check state and
        // overwrites every entry of choosedArray. A later read-all or delete-all therefore covers
        // all rows or none.
        cb_choose_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chchecked) {
                if (cb_choose_all != null) {
                    cb_choose_all.setChecked(chchecked);
                }
                if (adapter != null) {
                    adapter.setCbState(chchecked);
                    adapter.notifyDataSetChanged();
                }
                // choosedArray stays null until initListView's thread builds it, so toggling the
                // box before then changes no flags.
                if (choosedArray != null) {
                    for (int i = 0; i < choosedArray.length; i++) {
                        choosedArray[i] = chchecked;
                    }
                }
            }
        });

        // Both buttons share one listener class that dispatches on the view id.
        if (bt_read_all != null) bt_read_all.setOnClickListener(new MyOnClickListener());
        if (bt_delete_all != null) bt_delete_all.setOnClickListener(new MyOnClickListener());

        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Copied into a final local because mContext is cleared at the end of this method while
        // the thread still needs it.
        final Context ctx = mContext;
        // Refreshes app data on a worker thread, waits on get(), and only then broadcasts
        // SET_NEWS_TAB_BAR_RED_POINT. Any exception, including a failed fetch, skips the broadcast
        // without a message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = (String) new GetAppDataAsync(ctx, false).execute().get();
                    Intent intent = new Intent();
                    intent.setAction("SET_NEWS_TAB_BAR_RED_POINT");
                    ctx.sendBroadcast(intent);
                } catch (Exception e) {
                }
            }
        }).start();
        // Drops view and context references so the destroyed fragment does not hold them. Later
        // callbacks see null and return early.
        newsItemArrayList = null;
        listView = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the camera request made for the GO_TO_QRCODE keyword. A grant opens the
        // scanner through scanHandler; a denial or an empty result shows a toast asking for camera
        // permission.
        if (requestCode == SCAN_QRCODE_CAM_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanHandler.sendEmptyMessage(SCAN_QRCODE_CAM_PERMISSION);
            } else {
                if (mContext == null) return;
                Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filled again here because onDestroy clears both, and receiver registration below needs
        // mContext.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        isFragmentNotStop = true;

        // Registers at most once per resume/stop cycle, so a second onResume without an onStop
        // returns here.
        if (receiversRegistered) return;
        receiversRegistered = true;
        // From API 33 (TIRAMISU) the receivers use RECEIVER_NOT_EXPORTED. Older versions instead
        // require senders to hold the permission named by BroadcastMSG.NOT_EXPORTED_PERMISSION,
        // and the null scheduler makes onReceive run on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(getDeleteMessageResult,
                    new IntentFilter("GET_DELETE_MESSAGE_RESULT_BS"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(getReadMessageArrayResult,
                    new IntentFilter("GET_READ_MESSAGE_ARRAY_RESULT"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(getChooseID,
                    new IntentFilter("GET_NEWS_CHOOSE_ID"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(getDeleteID,
                    new IntentFilter("GET_DELETE_ID_BS"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(getDeleteMessageResult,
                    new IntentFilter("GET_DELETE_MESSAGE_RESULT_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(getReadMessageArrayResult,
                    new IntentFilter("GET_READ_MESSAGE_ARRAY_RESULT"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(getChooseID,
                    new IntentFilter("GET_NEWS_CHOOSE_ID"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(getDeleteID,
                    new IntentFilter("GET_DELETE_ID_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells a load thread that has not yet started its work to return. The thread checks the
        // flag only when it begins.
        isFragmentNotStop = false;
        // Dismissed so the loading dialog does not outlive a stopped fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Unregisters only if onResume registered, in step with the flag, so unregisterReceiver is
        // never called for receivers that are not registered.
        if (!receiversRegistered) return;
        receiversRegistered = false;
        if (getDeleteMessageResult != null) {
            mContext.unregisterReceiver(getDeleteMessageResult);
        }
        if (getReadMessageArrayResult != null) {
            mContext.unregisterReceiver(getReadMessageArrayResult);
        }
        if (getChooseID != null) {
            mContext.unregisterReceiver(getChooseID);
        }
        if (getDeleteID != null) {
            mContext.unregisterReceiver(getDeleteID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here as well because everything below in this method uses mContext.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        //firebase report :
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_news));

        // Shows the list area first; initListView switches to the empty panel if the fetch returns
        // nothing.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        // Updates shared navigation controls in ViewControl: it shows the member-card button and
        // draws the favorite menu button as unselected.
        ViewControl.setMemberCardBtnShow();
        ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);

        // Without a connection no load starts. The dialog can only be closed by its button, which
        // pops the top entry off the shared GlobalData.fm back stack.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // Casts mContext to Activity, so the fragment must be hosted by an Activity context.
            // The dialog is created once and kept for later loads, and is skipped when the
            // activity is finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListView();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    /**
     * Created without a Looper, so it binds to the thread that constructs the fragment, and the
     * load thread's background posts run there. Each branch changes only a view whose visibility
     * differs from the target, and it skips views already cleared by onDestroy.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LIST_VIEW:
                    if (listView != null && listView.getVisibility() != View.VISIBLE) {
                        listView.setVisibility(View.VISIBLE);
                    }
                    if (ll_none_info != null && ll_none_info.getVisibility() != View.GONE) {
                        ll_none_info.setVisibility(View.GONE);
                    }
                    break;
                case NOTHING_TO_SHOW:
                    if (ll_none_info != null && ll_none_info.getVisibility() != View.VISIBLE) {
                        ll_none_info.setVisibility(View.VISIBLE);
                    }
                    if (listView != null && listView.getVisibility() != View.GONE) {
                        listView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Loads the message list on a worker thread. It blocks on GetMessageListAsync, sizes
     * choosedArray to the result and wires the adapter and listeners on the UI thread. It then
     * refreshes app data and broadcasts CHANGE_THE_TAB_BAR_BG_COLOR with bt_tabbar_5 as the extra.
     * The loading dialog is dismissed at the end, both after a normal run and after an interrupted
     * or failed get().
     */
    private void initListView() {

        isFragmentNotStop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentNotStop) return;
                try {

                    // Early returns here and below skip the dismissal at the end, which leaves the
                    // loading dialog for onStop to close.
                    if (mContext == null) return;

                    // The member card number read from shared preferences decides whose messages
                    // are fetched. The same lookup runs again before each read or delete request.
                    String mMemberNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    //訊息列表
                    newsItemArrayList = (ArrayList) new GetMessageListAsync(mContext, mMemberNumber).execute().get();

                    //每個內容的選擇狀態
                    choosedArray = new Boolean[(newsItemArrayList == null) ? 0 : newsItemArrayList.size()];
                    // A null list gives a zero-length array, so this loop and the read and delete
                    // loops run zero times. Boolean elements start as null, so the explicit fill
                    // with false is needed before they are unboxed in if tests.
                    for (int i = 0; i < choosedArray.length; i++) {
                        choosedArray[i] = false;
                    }

                    if (mActivity == null) return;
                    // The adapter and listeners must be set on the UI thread. An empty or null
                    // list shows the empty panel instead.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (newsItemArrayList == null || newsItemArrayList.size() <= 0) {
                                handler.sendEmptyMessage(NOTHING_TO_SHOW);
                            } else {
                                handler.sendEmptyMessage(SHOW_LIST_VIEW);
                                if (listView != null) {
                                    // A new adapter is built from the freshly fetched list on each
                                    // load, and it replaces the one the choose-all box talks to.
                                    adapter = new NewsListAdapter(mContext, newsItemArrayList);
                                    listView.setAdapter(adapter);
                                    // The listener keeps its own reference to this load's list, so
                                    // a click maps a position to the item shown by this adapter.
                                    listView.setOnItemClickListener(new MyOnItemOnClickListener(newsItemArrayList));
                                    // A long press asks to delete that one message (getDeleteID).
                                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                        @Override
                                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                            Intent intent = new Intent("GET_DELETE_ID_BS");
                                            intent.putExtra("NewsItemBundle", (NewsItem) newsItemArrayList.get(position));
                                            mContext.sendBroadcast(intent);
                                            // Returning true consumes the long press, so the item
                                            // click listener does not also fire.
                                            return true;
                                        }
                                    });
                                }
                            }
                        }
                    });

                    // Runs after the list is handed to the UI thread. The broadcast that follows
                    // names tab button bt_tabbar_5 under CHANGE_BG_COLOR_EXTRA_KEY.
                    GetAppDataAsync getAppDataAsync = new GetAppDataAsync(mContext, false);
                    String res = (String) getAppDataAsync.execute().get();

                    if (mContext == null) return;
                    Intent intent = new Intent();
                    intent.setAction("CHANGE_THE_TAB_BAR_BG_COLOR");
                    intent.putExtra("CHANGE_BG_COLOR_EXTRA_KEY", R.id.bt_tabbar_5);
                    mContext.sendBroadcast(intent);

                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    // On an interrupted or failed fetch the empty panel is shown, and handler
                    // applies the change on its own thread.
                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                }
                isFragmentNotStop = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Maps a tapped position to its NewsItem and marks it read on the server without waiting. It
     * then routes by the item's type and keyword.
     */
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        public ArrayList items;

        public MyOnItemOnClickListener(ArrayList<NewsItem> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            NewsItem mNewsItem = (NewsItem) items.get(pos);
            if (mContext == null) return;
            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            String ID = mNewsItem.getT556201();
            String mType = mNewsItem.getT556206();
            String keyWord = mNewsItem.getT556207();

            //發送給後端此訊息已讀
            SendMessageReadTagAsync sendMessageReadTagAsync = new SendMessageReadTagAsync(mContext, memberCardNumber, ID);
            // Sent without waiting, so the navigation below does not depend on the read tag being
            // saved.
            sendMessageReadTagAsync.execute();

            Bundle mBundle = new Bundle();
            mBundle.putSerializable("NewsItemBundle", mNewsItem);
            // Types 1 and 2 use the keyword: a GO_TO_ keyword jumps to a feature and any other
            // keyword opens the web detail page. Every other type opens the plain-text detail
            // page. Detail pages receive the item under NewsItemBundle.
            if (mType.equals("1") || mType.equals("2")) {
                // The length check keeps substring(0, 6) from throwing on keywords shorter than
                // six characters.
                if (keyWord.length() >= 6 && keyWord.substring(0, 6).equals("GO_TO_")) {
                    //跳轉到對應的功能
                    List mList = Arrays.asList("GO_TO_MEMBER",
                            "GO_TO_GAME",
                            "GO_TO_LUCKY",
                            "GO_TO_SIGNUP",
                            "GO_TO_PARK",
                            "GO_TO_EDM",
                            "GO_TO_BIRTHDAY",
                            "GO_TO_POINT",
                            "GO_TO_LUCKY_REDEEM",
                            "GO_TO_QRCODE",
                            "GO_TO_CASH",
                            "GO_TO_COUPON",
                            "GO_TO_COUPON_REDEEM",
                            "GO_TO_COUPON_FREE",
                            "GO_TO_MY_RECOMMEND_CODE"
                    );
                    // indexOf needs an exact match, so the case number is the keyword's list
                    // position. For example, GO_TO_EDM gives 5 and opens EDMFragment, while an
                    // unlisted GO_TO_ keyword gives -1 and falls to default.
                    switch (mList.indexOf(keyWord)) {
                        //會員中心
                        case 0:
                            changeFragment(new MemberFunctionsFragment(), null);
                            break;
                        //贏好禮
                        case 1:
                            changeFragment(new LuckyGameFragment(), null);
                            break;
                        //幸運號碼
                        case 2:
                            changeFragment(new LuckyNumberFragment(), null);
                            break;
                        //報名專區
                        case 3:
                            changeFragment(new EventWebFragment(), null);
                            break;
                        //停車查詢
                        case 4:
                            changeFragment(new ParkingSpaceInquiryFragment(), null);
                            break;
                        //subscribe
                        case 5:
                            changeFragment(new EDMFragment(), null);
                            break;
                        //birthday gift
                        case 6:
                            changeFragment(new BirthdayGiftHomeFragment(), null);
                            break;
                        //my point
                        case 7:
                            changeFragment(new CheckPointFragment(), null);
                            break;
                        //redeem lucky number
                        case 8:
                            changeFragment(new LuckyNumberRedeemFragment(), null);
                            break;
                        //QR-Code
                        case 9:
                            // The scanner starts at once when the camera is already granted or the
                            // device is below API 23. Otherwise the answer arrives in
                            // onRequestPermissionsResult.
                            if (mContext == null) return;
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(
                                            new String[]{Manifest.permission.CAMERA}, SCAN_QRCODE_CAM_PERMISSION);
                                } else {
                                    scanHandler.sendEmptyMessage(SCAN_QRCODE_CAM_PERMISSION);
                                }
                            } else {
                                scanHandler.sendEmptyMessage(SCAN_QRCODE_CAM_PERMISSION);
                            }
                            break;
                        //電子現金券
                        case 10:
                            changeFragment(new CashCouponFragment(), null);

                            break;
                        //優惠券首頁
                        case 11:
                            // Sets the discount-coupon flag in ViewControl before it opens the
                            // coupon home with CouponType N.
                            if (!ViewControl.getIsDiscountCoupon())
                                ViewControl.setIsDiscountCoupon(true);

                            // A fresh bundle replaces the one holding the news item, so the coupon
                            // page gets only CouponType.
                            mBundle = new Bundle();
                            mBundle.putSerializable("CouponType", "N");
                            changeFragmentWithTag(new DiscountCouponFragment(), mBundle, "DiscountCouponFragment");
                            break;
                        //優惠券兌換抽獎列表
                        case 12:
                            changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                            break;
                        //優惠券兌換贈品列表
                        case 13:
                            changeFragmentWithTag(new DiscountCouponFreeFragment(), null, "DiscountCouponFreeFragment");
                            break;
                        // my recommend code
                        case 14:
                            // Calls changeFragment twice in a row, first with
                            // MyRecommendCodeFragment and then with InviteFriendsFragment.
                            changeFragment(new MyRecommendCodeFragment(), null);
                            changeFragment(new InviteFriendsFragment(), null);
                            break;
                        default:
                            // Handles redeem keywords that no list entry matched. Plain
                            // GO_TO_REDEEM opens the redeem list by tag. A longer keyword such as
                            // GO_TO_REDEEM_A clears the free-coupon flag and is passed whole in
                            // the bundle under GO_TO_REDEEM.
                            if (keyWord.contains("GO_TO_REDEEM")) {
                                if (keyWord.equals("GO_TO_REDEEM")) {
                                    changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                                } else {
                                    ViewControl.setIsFreeDiscountCoupon(false);
                                    mBundle = new Bundle();
                                    mBundle.putSerializable("GO_TO_REDEEM", keyWord);
                                    changeFragment(new DiscountCouponMoreFragment(), mBundle);
                                }
                            }
                            break;
                    }
                } else {
                    //顯示內容
                    changeFragment(new NewsDetailWebFragment(), mBundle);
                }
            } else {
                //顯示內容
                changeFragment(new NewsDetailTextFragment(), mBundle);
            }
        }
    }

    /**
     * Shared click handler for the read-all and delete-all buttons, chosen by view id. Each button
     * opens a confirmation dialog first.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.bt_read_all:
                    doReadAll();
                    break;

                case R.id.bt_delete_all:
                    doDeleteAll();
                    break;
            }
        }
    }

    /**
     * Asks for confirmation, then sends the IDs of every row flagged in choosedArray to
     * DeleteMessageArrayAsync. Nothing here waits for the reply.
     */
    private void doDeleteAll() {
        if (mContext == null) return;
        androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
        View mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
        mBuilder.setView(mView);
        final TextView tv_pos = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        final TextView tv_neg = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
        final TextView tv_msg1 = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
        final TextView tv_msg2 = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
        final TextView tv_title = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
        final androidx.appcompat.app.AlertDialog mAlertDialog = mBuilder.create();

        tv_title.setText(R.string.text_attention);
        tv_msg1.setText(R.string.alert_dialog_delete_msg);
        // Cleared so that only the first message line shows text.
        tv_msg2.setText("");
        tv_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
            }
        });

        tv_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
                // If the list never loaded there is nothing to send. If it loaded but no rows are
                // flagged, an empty ID list is still sent.
                if (choosedArray == null) return;
                ArrayList<String> deleteIDList = new ArrayList<>();
                for (int i = 0; i < choosedArray.length; i++) {
                    if (choosedArray[i]) {
                        // choosedArray and newsItemArrayList share indexes, so flag i selects the
                        // ID of message i.
                        deleteIDList.add(((NewsItem) newsItemArrayList.get(i)).getT556201());
                    }
                }
                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                DeleteMessageArrayAsync deleteMessageArrayAsync = new DeleteMessageArrayAsync(mContext, memberCardNumber, deleteIDList);
                deleteMessageArrayAsync.execute();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Follows the same confirmation flow as doDeleteAll, but sends the flagged IDs to
     * SendMessageReadTagArrayAsync to mark them read.
     */
    private void doReadAll() {
        if (mContext == null) return;
        androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
        View mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
        mBuilder.setView(mView);
        final TextView tv_pos = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        final TextView tv_neg = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
        final TextView tv_msg1 = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
        final TextView tv_msg2 = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
        final TextView tv_title = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
        final androidx.appcompat.app.AlertDialog mAlertDialog = mBuilder.create();

        tv_title.setText(R.string.text_attention);
        tv_msg1.setText(R.string.alert_dialog_read_msg);
        tv_msg2.setText("");

        tv_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
            }
        });

        tv_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
                // As with delete, an unloaded list sends nothing and an all-false array sends an
                // empty ID list.
                if (choosedArray == null) return;
                ArrayList<String> readIDList = new ArrayList<>();
                for (int i = 0; i < choosedArray.length; i++) {
                    if (choosedArray[i]) {
                        readIDList.add(((NewsItem) newsItemArrayList.get(i)).getT556201());
                    }
                }
                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                SendMessageReadTagArrayAsync sendMessageReadTagArrayAsync = new SendMessageReadTagArrayAsync(mContext, memberCardNumber, readIDList);
                sendMessageReadTagArrayAsync.execute();
            }
        });
        mAlertDialog.show();
    }

    ////////////////////receiver//////////////////////////

    //刪除單一訊息
    private BroadcastReceiver getDeleteID = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContent, Intent mIntent) {
            // Reached from a long press on a row. The item arrives as a Serializable under
            // NewsItemBundle, and the dialog is built on the receiving context rather than
            // mContext.
            final NewsItem mNewsItem = (NewsItem) mIntent.getSerializableExtra("NewsItemBundle");

            androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(mContent);
            View mView = ((LayoutInflater) mContent.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
            mBuilder.setView(mView);
            final TextView tv_pos = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
            final TextView tv_neg = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
            final TextView tv_msg1 = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
            final TextView tv_msg2 = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
            final TextView tv_title = (TextView) mView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
            final androidx.appcompat.app.AlertDialog mAlertDialog = mBuilder.create();

            tv_title.setText(R.string.text_attention);
            tv_msg1.setText(R.string.alert_dialog_delete_msg);
            tv_msg2.setText("");
            tv_neg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlertDialog.dismiss();
                }
            });
            tv_pos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlertDialog.dismiss();
                    // Deletes only this message's ID, and the outcome is not awaited here.
                    String ID = mNewsItem.getT556201();
                    String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContent, SharedFunctions.mMemberCardNumber);
                    DeleteMessageAsync deleteMessageAsync = new DeleteMessageAsync(mContent, memberCardNumber, ID);
                    deleteMessageAsync.execute();
                }
            });
            mAlertDialog.show();
        }
    };


    //通知reload list
    private BroadcastReceiver getDeleteMessageResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Code 00 means success: after confirmation it calls ViewControl.popBackFragment(0)
            // and pushes a new NewsFragment, which loads the list again. Any other code builds an
            // error text from the code and the server message.
            String Res = intent.getStringExtra("ApiResponseCode");
            if (Res.equals("00")) {
                new AlertDialog.Builder(context)
                        .setMessage("訊息已成功刪除")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ViewControl.popBackFragment(0);
                                changeFragment(new NewsFragment(), null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                String ErrorMessage = intent.getStringExtra("ApiResponseErrorMsg");
                // A null message becomes an empty string, so buildErrorMsg never receives null.
                if (ErrorMessage == null || ErrorMessage.equals("")) {
                    ErrorMessage = "";
                }
                final String Message = ErrorData.buildErrorMsg(Res, ErrorMessage);
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(Message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                GlobalData.fm.popBackStack();
                                // When the built error text contains 14, the stored member data is
                                // cleared and the first-time flag is set back to true.
                                // AppCertificationActivity is then started before the host
                                // activity finishes.
                                if (Message.contains("14")) {
                                    MemberInfoData.clearData(mContext);
                                    SharePreferencesUtility.setGetInFirstTime(mContext, SharedFunctions.mGetInFirstTime, true);
                                    final Intent i = new Intent();
                                    i.setClass(context, AppCertificationActivity.class);
                                    context.startActivity(i);
                                    if (mActivity == null) return;
                                    mActivity.finish();
                                }
                            }
                        })
                        .show();
            }
        }
    };

    //切換單一訊息的選取狀態
    private BroadcastReceiver getChooseID = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContent, Intent mIntent) {

            // Here the extra under NewsItemBundle is the row position as an Integer, not a
            // NewsItem. Each broadcast flips that row's flag, so two broadcasts for the same row
            // cancel out.
            int pos = (Integer) mIntent.getSerializableExtra("NewsItemBundle");
            //此內容改變選取狀態
            choosedArray[pos] = !choosedArray[pos];
        }
    };

    private BroadcastReceiver getReadMessageArrayResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Works like getDeleteMessageResult for the mark-as-read batch. Code 00 shows a
            // success dialog and reloads the page; any other code shows the built error and, when
            // it contains 14, starts AppCertificationActivity.
            String Res = intent.getStringExtra("ApiResponseCode");
            if (Res.equals("00")) {
                new AlertDialog.Builder(context)
                        .setMessage("訊息已成功已讀")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ViewControl.popBackFragment(0);
                                changeFragment(new NewsFragment(), null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                String ErrorMessage = intent.getStringExtra("ApiResponseErrorMsg");
                // Applies the same null-to-empty step as the delete result.
                if (ErrorMessage == null || ErrorMessage.equals("")) {
                    ErrorMessage = "";
                }
                final String Message = ErrorData.buildErrorMsg(Res, ErrorMessage);
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(Message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                GlobalData.fm.popBackStack();
                                if (Message.contains("14")) {
                                    MemberInfoData.clearData(mContext);
                                    SharePreferencesUtility.setGetInFirstTime(mContext, SharedFunctions.mGetInFirstTime, true);
                                    final Intent i = new Intent();
                                    i.setClass(context, AppCertificationActivity.class);
                                    context.startActivity(i);
                                    if (mActivity == null) return;
                                    mActivity.finish();
                                }

                            }
                        })
                        .show();
            }

        }
    };


    /**
     * Runs on the thread that created the fragment. Both ViewControl scan flags are set before the
     * null check, so they change even when mContext is null and ScannerActivity does not start.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SCAN_QRCODE_CAM_PERMISSION) {
                ViewControl.scanComeFromQRcodeOrNot = true;
                ViewControl.scanComeFromChequeWriteOff = false;
                if (mContext == null) return;
                Intent intent = new Intent();
                intent.setClass(mContext, ScannerActivity.class);
                startActivity(intent);
            }
        }
    };
}
