/*
 * Shows the member profile page: a grid of function entries plus the stored username and member
 * grade, and routes grid taps to child pages. Each onResume checks connectivity, then either
 * starts initItem or shows a blocking dialog whose button pops the back stack. initItem posts a
 * loading message to dialogHandler, builds the grid adapter on a background thread, and hands
 * every view update to the UI thread through runOnUiThread. The context, activity and view fields
 * are filled lazily in lifecycle callbacks and cleared in onDestroy, and both the background and
 * UI steps check them for null before use.
 */
package com.dorsazo.app.PageFragmentMemberProfile;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.MemberProfileGridAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentModifyMemberInfo.ModifyMemberInfoFragment;
import com.dorsazo.app.R;

public class MemberProfileFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    private GridView gv_list;
    private TextView tv_name;
    private ImageView iv_member_grade;
    private TextView tv_member_grade;

    /**
     * Cleared on every onResume and set once the worker finishes; the worker skips all of its work
     * when it reads true, so only runs started after a reset do anything.
     */
    private boolean isThreadComplete;

    private static final int SHOW_LOADING = 1;
    private static final int DISMISS_LOADING = 2;

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs the fragment; the worker thread posts SHOW_LOADING and DISMISS_LOADING here so
     * dialog changes happen on that thread, not on the worker.
     */
    private Handler dialogHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what){
                case SHOW_LOADING:
                    if (mContext == null){
                        return;
                    }
                    // The cast requires mContext to be an Activity; the null check keeps a
                    // repeated SHOW_LOADING from stacking a second dialog, and isFinishing avoids
                    // showing one on a closing activity.
                    if (progressDialog == null && !((Activity) mContext).isFinishing()){
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    }
                    break;
                case DISMISS_LOADING:
                    if (progressDialog != null){
                        progressDialog.dismiss();
                        // Nulled so the next SHOW_LOADING can create a fresh dialog.
                        progressDialog = null;
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so the container's layout params are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.fragment_member_profile, null);
        if (mContext == null){
            mContext = getContext();
        }
        gv_list = view.findViewById(R.id.gv_member_profile_functions);
        iv_member_grade = view.findViewById(R.id.iv_member_grade);
        tv_name = view.findViewById(R.id.tv_name);
        tv_member_grade = view.findViewById(R.id.tv_member_grade);

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dismisses a dialog still open from a load whose DISMISS_LOADING has not been handled
        // yet.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        mContext = null;
        mActivity = null;

        // With gv_list null, a UI runnable still queued by the worker returns early instead of
        // touching this destroyed view.
        gv_list = null;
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
    }

    @Override
    public void onResume() {

        super.onResume();

        if (mContext == null){
            mContext = getContext();
        }
        if (mActivity == null){
            mActivity = getActivity();
        }

        // Reset on each resume so returning from a child page reloads the grid and header.
        isThreadComplete = false;
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_profile));
        if (CheckUtils.checkInternetConnection(mContext)){
            initItem();
        }else {
            // Offline: the dialog cannot be cancelled, so the only way out is its button, which
            // pops the shared fragment manager's back stack and leaves this page.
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
    }

    @Override
    public void onStop() {

        super.onStop();

        // Hides a showing loading dialog when the page leaves the foreground.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Three steps: show loading through the handler, build MemberProfileGridAdapter on a new
     * thread, then post all view updates to the UI thread, since views may only be touched there.
     */
    private void initItem(){

        dialogHandler.sendEmptyMessage(SHOW_LOADING);

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!isThreadComplete){
                    try {

                        // These early returns end the run if onDestroy already cleared the field;
                        // on them neither DISMISS_LOADING nor isThreadComplete = true is reached.
                        if (mContext == null){
                            return;
                        }
                        final MemberProfileGridAdapter adapter = new MemberProfileGridAdapter(mContext);

                        if (mActivity == null){
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (gv_list == null){
                                    return;
                                }
                                gv_list.setAdapter(adapter);
                                gv_list.setOnItemClickListener(new MyOnItemClickListener());

                                // Username and grade are read through SharePreferencesUtility with
                                // the SharedFunctions fields passed as the second argument.
                                String username = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
                                tv_name.setText(username + " 貴賓您好");

                                String member_grade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
                                String member_grade_string = "";
                                // Grade codes V, N, S and G each pick a badge drawable and a
                                // label, e.g. G sets ic_member_grade_gold. Any other code clears
                                // the badge with resource 0 and leaves the label empty, so only
                                // the fixed prefix text shows.
                                switch (member_grade){
                                    case "V":
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_diamond);
                                        member_grade_string = "鑽石級會員";
                                        break;
                                    case "N":
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_zero);
                                        member_grade_string = "零級會員";
                                        break;
                                    case "S":
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_silver);
                                        member_grade_string = "銀級會員";
                                        break;
                                    case "G":
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_gold);
                                        member_grade_string = "金級會員";
                                        break;
                                    default:
                                        iv_member_grade.setImageResource(0);
                                }
                                tv_member_grade.setText("您目前等級為 " + member_grade_string);
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Sent as soon as the update runnable is queued, without waiting for it to
                    // run.
                    dialogHandler.sendEmptyMessage(DISMISS_LOADING);
                    isThreadComplete = true;
                }
            }
        }).start();
    }

    /**
     * Maps a grid position to a child page; created on the UI thread after the adapter is set.
     */
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener{

        /**
         * Filled when the listener is constructed, so mContext must be non-null then; entry
         * position becomes the page title, so the array order has to match the grid item order.
         */
        public String[] pageNames = mContext.getResources().getStringArray(R.array.member_profile_page_name_array);

        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ViewControl.setPageName_string(pageNames[position]);
            // Positions 0 to 2 open ModifyMemberInfoFragment, AccuAmtFragment and
            // MemberRightFragment through changeFragment; any other position only updates the page
            // name.
            switch (position){
                case 0:
                    changeFragment(new ModifyMemberInfoFragment(), null);
                    break;
                case 1:
                    changeFragment(new AccuAmtFragment(), null);
                    break;
                case 2:
                    changeFragment(new MemberRightFragment(), null);
                    break;
            }
        }
    }
}
