/*
 * Shows member rights pages in a WebView behind up to three tab buttons, each loading its own
 * AppData URL. onCreateView wires the buttons and configures the WebView; onViewCreated reads the
 * stored member grade, decides whether the third tab's area is visible, and clicks the tab that
 * grade opens on. MyOnClickListener keeps exactly one button selected and drives all page loads.
 */
package com.dorsazo.app.PageFragmentMemberProfile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

public class MemberRightFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    private WebView webView;
    private Button bt_left, bt_middle, bt_right;
    private LinearLayout ll_right;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Buttons get their listeners here, before onViewCreated, because onViewCreated clicks one
        // of them to load the first page.
        View view = inflater.inflate(R.layout.fragment_member_right, null);

        bt_left = view.findViewById(R.id.bt_left);
        bt_middle = view.findViewById(R.id.bt_middle);
        bt_right = view.findViewById(R.id.bt_right);
        bt_left.setOnClickListener(new MyOnClickListener());
        bt_middle.setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());
        // Default selection; the grade-based click in onViewCreated then resets all three.
        bt_left.setSelected(true);

        ll_right = view.findViewById(R.id.ll_right);
        webView = view.findViewById(R.id.wv_member_right);
        WebSettings webSettings = webView.getSettings();
        // JavaScript on, and wide viewport with overview mode so the page honours its viewport tag
        // and opens zoomed out to its full width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // 內部連結
        webView.setWebViewClient(new WebViewClient());
        // Without a WebChromeClient, WebView ignores JavaScript dialogs, titles and progress.
        webView.setWebChromeClient(new WebChromeClient());
        // 允許 JavaScript 開啟 window
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 允許縮放
        webSettings.setBuiltInZoomControls(true);
        // 隱藏內建縮放按鈕
        webSettings.setDisplayZoomControls(false);
        // 允許 file URL 中的 JavaScript 存取任何來源
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Drops context, activity and view references at teardown.
        mContext = null;
        mActivity = null;

        webView = null;
        bt_left = null;
        bt_right = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (mContext == null){
            mContext = getContext();
        }
        if (mActivity == null){
            mActivity = getActivity();
        }

        // Relies on mContext filled just above; getContext is non-null while the view exists.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_right));

        String member_grade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
        // Only grade V shows ll_right, and bt_middle then takes the middle-segment selector; for
        // every other grade it takes the right-segment selector because it becomes the last
        // visible button.
        if (member_grade.equals("V")){
            ll_right.setVisibility(View.VISIBLE);
            bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_middle_layer2));
        }else {
            ll_right.setVisibility(View.GONE);
            bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
        }
        // performClick runs MyOnClickListener at once, loading the tab URL and setting the
        // selection. Grade N opens the left tab. Unknown grades fall back to the left tab.
        switch (member_grade){
            // V opens the right tab and G the middle one; S opens the left one. Each case then
            // applies the same visibility and bt_middle background as the block above for its
            // grade.
            case "V":
                bt_right.performClick();
                ll_right.setVisibility(View.VISIBLE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_middle_layer2));
                break;
            case "N":
                bt_left.performClick();
                ll_right.setVisibility(View.GONE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
                break;
            case "S":
                bt_left.performClick();
                ll_right.setVisibility(View.GONE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
                break;
            case "G":
                bt_middle.performClick();
                ll_right.setVisibility(View.GONE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
                break;
            default:
                bt_left.performClick();
                ll_right.setVisibility(View.GONE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
                break;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Only refills null references; the tab chosen in onViewCreated stays as it was.
        if (mContext == null){
            mContext = getContext();
        }
        if (mActivity == null){
            mActivity = getActivity();
        }
    }

    /**
     * One instance per button, but none holds state, so all three behave as one shared handler.
     */
    public class MyOnClickListener implements View.OnClickListener{

        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id: left, middle and right load AppData.app39,
            // app40 and app41, and each case sets exactly one button selected so the selector
            // drawables mark the active tab.
            switch (v.getId()){
                case R.id.bt_left:
                    webView.loadUrl(AppData.app39);
                    bt_left.setSelected(true);
                    bt_middle.setSelected(false);
                    bt_right.setSelected(false);
                    break;
                case R.id.bt_middle:
                    webView.loadUrl(AppData.app40);
                    bt_left.setSelected(false);
                    bt_middle.setSelected(true);
                    bt_right.setSelected(false);
                    break;
                case R.id.bt_right:
                    webView.loadUrl(AppData.app41);
                    bt_left.setSelected(false);
                    bt_middle.setSelected(false);
                    bt_right.setSelected(true);
                    break;
            }
        }
    }
}
