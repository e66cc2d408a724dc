/*
 * Shows a titled list of birthday items taken from the fragment's arguments, and opens a detail
 * fragment when an item is tapped. onViewCreated caches the context and activity and calls
 * initData. initData obtains a loading dialog and starts a thread whose only job is to post a
 * runnable to the UI thread. That runnable reads the title, month tag and serialized item list
 * from the arguments, filters the list by the tag, binds it to the list view and dismisses the
 * dialog. The lifecycle callbacks and that thread share isFragmentNotStop, so nothing is posted
 * once onStop has run.
 */
package com.dorsazo.app.PageFragmentBirthdayGift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.app.Adapter.BirthdayBatchListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.BirthdayItem;
import com.dorsazo.app.InfoItem.BirthdayItemFilter;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class BirthdayMultipleFragment extends BaseFragment {
    private Activity mActivity;
    private Context mContext = null;
    private ProgressDialog progressDialog;
    private ListView lv_multiple;
    private TextView tv_title;
    /**
     * Set true by onResume and initData, and cleared by onStop and after the list is bound; the
     * worker thread checks it before posting to the UI thread.
     */
    private boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is what the fragment attaches to its
        // container.
        View view = inflater.inflate(R.layout.fragment_birthday_multiple, null);
        lv_multiple = (ListView) view.findViewById(R.id.lv_birthday_gift);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these after destroy makes the null checks in the posted runnable stop early
        // instead of touching a dead view.
        mContext = null;
        mActivity = null;
        lv_multiple = null;
        tv_title = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the cached references only when they are missing, which happens after onDestroy
        // has cleared them.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The field is dismissed but kept here, so a later initData reuses the same dialog instead
        // of creating another.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        initData();
    }

    private void initData() {
        if (progressDialog == null) {
            // mContext is cast to Activity, so this relies on getContext() returning the hosting
            // activity; no dialog is obtained while that activity is finishing.
            if (!((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
        }
        isFragmentNotStop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips posting once onStop has run.
                if (!isFragmentNotStop) return;
                if (mActivity == null) return;
                // All view work is done inside this runnable because views may only be changed on
                // the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = getArguments();
                        if (bundle == null) return;
                        String title = bundle.getString("BirthdayMultipleItemTitle");
                        if (tv_title == null) return;
                        tv_title.setText(title);
                        String birthdayMonth = bundle.getString("BirthdayMultipleItemTag");
                        // The arguments carry three values: the title, the month tag used as the
                        // filter key, and the serialized item list that gets filtered.
                        ArrayList<BirthdayItem> birthdayItems = (ArrayList<BirthdayItem>) bundle.getSerializable("BirthdayMultipleItem");
                        birthdayItems = BirthdayItemFilter.filterMultipleItem(birthdayMonth, birthdayItems);

                        if (mContext == null) return;
                        BirthdayBatchListAdapter listAdapter = new BirthdayBatchListAdapter(mContext, birthdayItems, R.layout.item_discount_coupon_more_row);
                        // Each of these null checks returns quietly if onDestroy has already
                        // cleared the field, leaving the list unbound.
                        if (lv_multiple == null) return;
                        lv_multiple.setAdapter(listAdapter);

                        lv_multiple.setOnItemClickListener(new MyOnItemClickListener());

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        isFragmentNotStop = false;
                    }
                });
            }
        }).start();
    }

    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter, which holds the filtered list, and is handed to the
            // detail fragment under the key "BirthdayItem".
            BirthdayItem item = (BirthdayItem) parent.getItemAtPosition(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("BirthdayItem", item);
            changeFragment(new BirthdayDetailFragment(), bundle);
        }
    }

}
