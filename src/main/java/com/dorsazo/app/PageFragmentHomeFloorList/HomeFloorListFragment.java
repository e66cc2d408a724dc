/*
 * Shows a list of entries from AppData.app47 and opens HomeFloorListWebViewFragment with an
 * entry's link when that entry is tapped. onViewCreated sets the title, shows the list by default
 * and adjusts the member card bar and the bottom favorite button. When online it shows a loading
 * dialog and calls initListView; when offline it shows a dialog that pops the back stack.
 * initListView starts a thread that checks mContext and mActivity, then posts the adapter binding
 * to the UI thread. The handler switches visibility between listView and the empty-state layout
 * ll_none_info, and the static getters let the handler and the thread read fields through the
 * fragment instance.
 */
package com.dorsazo.app.PageFragmentHomeFloorList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.HomeFloorListFragmentAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * (首頁) 樓層資訊
 */
public class HomeFloorListFragment extends BaseFragment {
    // ********** 初始 **********
    private Context mContext;
    private Activity mActivity;

    /**
     * Message codes for the handler: SHOW_LIST_VIEW shows the list and hides ll_none_info, and
     * NOTHING_TO_SHOW does the reverse.
     */
    private static final int SHOW_LIST_VIEW = 0;
    private static final int NOTHING_TO_SHOW = 1;

    // ********** 進度條 **********
    private ProgressDialog progressDialog;  //進度條

    // ********** 樓層資訊相關 **********
    private ListView listView;
    private LinearLayout ll_none_info;
    /**
     * Replaced with a new adapter each time the posted UI step finds a non-empty app47.
     */
    public HomeFloorListFragmentAdapter adapter;


    // ********** Handler (用來調整 List 元件是否顯示) **********
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each branch changes a view's visibility only when it differs, and skips views that
            // are null, as they are after onDestroy.
            switch (msg.what) {
                case SHOW_LIST_VIEW:
                    if (getListView(HomeFloorListFragment.this) != null && getListView(HomeFloorListFragment.this).getVisibility() != View.VISIBLE)
                        getListView(HomeFloorListFragment.this).setVisibility(View.VISIBLE);

                    //hide ll_none_info
                    if (getNoneInfoLayout(HomeFloorListFragment.this) != null && getNoneInfoLayout(HomeFloorListFragment.this).getVisibility() != View.GONE)
                        getNoneInfoLayout(HomeFloorListFragment.this).setVisibility(View.GONE);

                    break;
                case NOTHING_TO_SHOW:

                    if (getNoneInfoLayout(HomeFloorListFragment.this) != null && getNoneInfoLayout(HomeFloorListFragment.this).getVisibility() != View.VISIBLE)
                        getNoneInfoLayout(HomeFloorListFragment.this).setVisibility(View.VISIBLE);

                    if (getListView(HomeFloorListFragment.this) != null && getListView(HomeFloorListFragment.this).getVisibility() != View.GONE)
                        getListView(HomeFloorListFragment.this).setVisibility(View.GONE);

                    break;
            }
        }
    };


    // ********************
    // Fragment生命週期
    // ********************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ********** 加載layout **********
        View view = inflater.inflate(R.layout.fragment_home_floor_list, null);

        // ********** 取得UI物件 **********
        listView = (ListView) view.findViewById(R.id.lv_home_floor_list);
        ll_none_info = (LinearLayout) view.findViewById(R.id.ll_none_info);

        return view;
    }//end of public View onCreateView

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With these cleared, handler messages that arrive later fail the null checks in
        // handleMessage and change nothing.
        listView = null;
        ll_none_info = null;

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
    public void onStop() {
        super.onStop();

        // Removes a loading dialog that is still showing when the page stops, because the
        // background thread's own dismissal can be skipped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) 
            mContext = getContext();
        if (mActivity == null) 
            mActivity = getActivity();

        // ********** 設定標題文字 **********
        ViewControl.setPageName_string("品牌活動");

        // ********** 預設顯示列表 **********
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        // ********** 調整會員長條框、頁面底部按鈕狀態及圖示 **********
        ViewControl.setMemberCardBtnShow();
        ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);

        // ********** 動態設定 - 樓層資訊 ListView **********
        if (CheckUtils.checkInternetConnection(mContext)) {
            // The dialog is created at most once per fragment instance and not while the host is
            // finishing; the cast requires mContext to be an Activity.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            // ********** 設定 樓層資訊 ListView **********
            initListView();

        } else {
            // ********** 預設網路異常訊息 **********
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();

                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }//end of public void onViewCreated


    // ********************
    // 特殊方法 - 設定 樓層資訊 ListView
    // ********************
    private void initListView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //we have to check fragment is attached before using getContext!!
                    if (getAppContext(HomeFloorListFragment.this) == null) {
                        return;
                    } else if (getHostActivity(HomeFloorListFragment.this) == null) {
                        return;
                    }

                    // The views are changed only inside this posted Runnable on the UI thread; the
                    // background thread itself only checks fields and posts.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-empty app47 shows the list and binds it; a null or empty app47
                            // shows the empty layout instead.
                            if (AppData.app47 != null && AppData.app47.size() > 0) {
                                handler.sendEmptyMessage(SHOW_LIST_VIEW);

                                if (getListView(HomeFloorListFragment.this) != null) {
                                    adapter = new HomeFloorListFragmentAdapter(getAppContext(HomeFloorListFragment.this), AppData.app47);
                                    getListView(HomeFloorListFragment.this).setAdapter(adapter);
                                    // The click listener gets the same list as the adapter, so a
                                    // tapped position points to the same entry the row displays.
                                    getListView(HomeFloorListFragment.this).setOnItemClickListener(new MyOnItemOnClickListener(AppData.app47));

                                }
                            } else {
                                handler.sendEmptyMessage(NOTHING_TO_SHOW);
                            }//end of if app47 == null

                        }
                    });
                } catch (Exception ex) {
                    // Only failures in the null checks or the posting are caught here; the posted
                    // Runnable runs later on the UI thread, outside this try.
                    ex.printStackTrace();
                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                }

                // ********** dismiss progress Dialog **********
                if (getProgressDialog(HomeFloorListFragment.this) != null) {
                    getProgressDialog(HomeFloorListFragment.this).dismiss();
                }

            }
        }).start();
    }//end of initListView


    // ********************
    // Getter Methods
    // ********************
    public static ListView getListView(HomeFloorListFragment fragment) {
        return fragment.listView;
    }

    public static LinearLayout getNoneInfoLayout(HomeFloorListFragment fragment) {
        return fragment.ll_none_info;
    }

    public static Context getAppContext(HomeFloorListFragment fragment) {
        return fragment.mContext;
    }

    public static Activity getHostActivity(HomeFloorListFragment fragment) {
        return fragment.mActivity;
    }

    public static Handler getHandler(HomeFloorListFragment fragment) {
        return fragment.handler;
    }

    public static ProgressDialog getProgressDialog(HomeFloorListFragment fragment) {
        return fragment.progressDialog;
    }


    // ********************
    // Inner Class
    // ********************
    //ListView 點擊事件
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        public ArrayList items;

        public MyOnItemOnClickListener(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each entry is a "|"-separated string, and the link is the second field; for example
            // "2F|detail" splits into ["2F","detail"], giving the link "detail".
            String[] words = ((String) items.get(position)).split("\\|");

            String link_url;
            // An entry with no "|", or with nothing after it such as "2F|" (split drops trailing
            // empty strings), gives an empty link, so the tap does nothing.
            if (words.length < 2) {
                link_url = "";
            } else {
                link_url = words[1];
            }

            if (link_url != null && !link_url.equals("")) {
                //跳轉 WebView
                Bundle arguments = new Bundle();
                // The target fragment receives the link under the key "HOME_FLOOR_LIST_LINK_URL".
                arguments.putSerializable("HOME_FLOOR_LIST_LINK_URL", link_url);

                changeFragment(new HomeFloorListWebViewFragment(), arguments);

            }//end of if link_url
        }
    }

}//end of public class HomeFloorListFragment extends BaseFragment
