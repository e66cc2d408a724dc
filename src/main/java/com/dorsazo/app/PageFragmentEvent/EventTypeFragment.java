/*
 * Shows the event types fetched from the server for the stored member card number and login
 * password, and opens a page for the entry the user taps. onViewCreated checks the connection,
 * shows a loading dialog and calls initListView. initListView runs the blocking request on a
 * worker thread, adds one fixed ACTIVITY_SIGNUP entry, then builds the adapter on the UI thread.
 * The Handler switches between the list and the empty-state layout. The context and activity
 * fields are cleared in onDestroy, so the worker thread's null checks stop it once the fragment is
 * gone.
 */
package com.dorsazo.app.PageFragmentEvent;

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

import com.dorsazo.app.Adapter.EventTypeListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.EventTypeItem;
import com.dorsazo.app.PostAsync.CheckEventTypeAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class EventTypeFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ListView listView;
    private LinearLayout ll_none_info;
    public EventTypeListAdapter adapter;
    private ArrayList<EventTypeItem> eventTypeDataArray;
    private ProgressDialog progressDialog;

    /**
     * Message codes for the handler: SHOW_LIST_VIEW shows the list and hides the empty layout, and
     * NOTHING_TO_SHOW does the reverse.
     */
    private static final int SHOW_LIST_VIEW = 0;
    private static final int NOTHING_TO_SHOW = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * messages sent from the worker thread at 200 change visibility on that looper. The visibility
     * checks skip calls that would not change anything.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){

                case SHOW_LIST_VIEW:

                    if(listView != null && listView.getVisibility() != View.VISIBLE){
                        listView.setVisibility(View.VISIBLE);
                    }

                    if(ll_none_info != null && ll_none_info.getVisibility() != View.GONE){
                        ll_none_info.setVisibility(View.GONE);
                    }

                    break;

                case NOTHING_TO_SHOW:

                    if(ll_none_info != null && ll_none_info.getVisibility() != View.VISIBLE){
                        ll_none_info.setVisibility(View.VISIBLE);
                    }

                    if(listView != null && listView.getVisibility() != View.GONE){
                        listView.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_event_type,null);

        listView = view.findViewById(R.id.lv_event_type);
        ll_none_info = view.findViewById(R.id.ll_none_info);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling these fields makes getFragmentContext and getHostActivity return null, and that
        // ends a still-running initListView thread at its checks.
        eventTypeDataArray = null;
        listView = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the cached references if they are empty, because onDestroy nulls them.
        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the loading dialog when the fragment stops, so it does not stay on screen after
        // the page leaves.
        if(progressDialog!=null) progressDialog.dismiss();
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

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event));

        // Starts in the list state, so the empty layout stays hidden while the data loads.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        if(CheckUtils.checkInternetConnection(mContext)){

            // Casts the context to Activity so it can skip showing a dialog on a finishing
            // activity. The dialog is created only once per fragment instance.
            if(progressDialog == null && !((Activity) mContext).isFinishing()) progressDialog = ViewControl.setLoadingDialog(mContext);

            initListView();

        }else{

            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When there is no network, confirming the dialog pops the shared
                            // fragment manager back to the previous page.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void initListView(){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The fragment may be destroyed before this thread starts running.
                    if(getFragmentContext() == null) return;

                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(getFragmentContext(), SharedFunctions.mMemberCardNumber);

                    String loginPw = SharePreferencesUtility.getMemberLoginPw(getFragmentContext(),SharedFunctions.mMemberLoginPw);

                    CheckEventTypeAsync checkEventTypeAsync = new CheckEventTypeAsync(getFragmentContext(), cardNumber, loginPw);

                    // get() blocks this worker thread until the AsyncTask finishes, so the UI
                    // thread is never blocked. Its Object result is cast to the list type.
                    eventTypeDataArray = (ArrayList<EventTypeItem>) checkEventTypeAsync.execute(new String[0]).get();

                    // Adds a fixed last entry whose ACTIVITY_SIGNUP value sends a tap to
                    // EventAlreadySignUpFragment. After this add, size() is at least 1.
                    EventTypeItem eventTypeItem = new EventTypeItem();
                    eventTypeItem.setT556803("報名紀錄");
                    eventTypeItem.setT556818("ACTIVITY_SIGNUP");

                    eventTypeDataArray.add(eventTypeItem);

                    // If the host activity is already gone, run() returns here, which skips the UI
                    // update and the dismissal at 203.
                    if(getHostActivity() == null) return;

                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Checks again because onDestroy may null the list between the add and
                            // this UI-thread task.
                            if(eventTypeDataArray != null && eventTypeDataArray.size()>0){

                                handler.sendEmptyMessage(SHOW_LIST_VIEW);

                                if(listView != null){

                                    adapter = new EventTypeListAdapter(getFragmentContext(), eventTypeDataArray);

                                    listView.setAdapter(adapter);

                                    // The listener receives the same list the adapter shows, so a
                                    // click position maps to the matching item.
                                    listView.setOnItemClickListener(new MyOnItemOnClickListener(eventTypeDataArray));
                                }

                            }else{
                                handler.sendEmptyMessage(NOTHING_TO_SHOW);
                            }
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    // A failed or interrupted request shows the empty layout through the handler
                    // instead of the list.
                    e.printStackTrace();
                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                }

                // Runs after both a successful fetch and the failure path.
                if(progressDialog!=null) progressDialog.dismiss();
            }
        });

        thread.start();
    }

    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener{

        public ArrayList items;

        public MyOnItemOnClickListener(ArrayList<EventTypeItem> items){
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes the list given at construction.
            EventTypeItem item = (EventTypeItem) items.get(position);

            // Does not navigate once the fragment has been destroyed.
            if(getFragmentContext() == null) return;

            String itemValue = item.getT556818();

            // The fixed sign-up entry opens its page with no arguments. Every other entry passes
            // its value to EventFragment under the key EventTypeItemBundle.
            if(itemValue.equals("ACTIVITY_SIGNUP")){
                changeFragment(new EventAlreadySignUpFragment(),null);
            }else{
                Bundle args = new Bundle();
                args.putSerializable("EventTypeItemBundle",itemValue);
                changeFragment(new EventFragment(),args);
            }
        }
    }

    /**
     * Returns the cached context, or null after onDestroy.
     */
    private Context getFragmentContext() {
        return mContext;
    }

    private Activity getHostActivity() {
        return mActivity;
    }
}
