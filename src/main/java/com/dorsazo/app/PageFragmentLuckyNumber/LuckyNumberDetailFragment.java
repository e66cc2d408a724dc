/*
 * Shows one campaign's details and its lucky-number list, using data passed in the fragment
 * arguments. onViewCreated caches the context and activity, checks connectivity, shows a loading
 * dialog and calls initListView. initListView reads the serialized campaign and list on a worker
 * thread, then fills the title, description, ended label and list on the UI thread. The handler
 * switches between the list and the empty-info text. onDestroy clears the cached context, activity
 * and views, and the null checks in the worker and the handler turn work that arrives after that
 * into no-ops.
 */
package com.dorsazo.app.PageFragmentLuckyNumber;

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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.LuckyNumberListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.LuckyNumberListView;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.CampaignItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * 幸運號碼詳細頁 Fragment
 * */
public class LuckyNumberDetailFragment extends BaseFragment {
	
	/**
	 * 顯示 List View
	 * */
	private static final int SHOW_LIST_VIEW = 0;
	/**
	 * 暫無資料顯示
	 * */
	private static final int NOTHING_TO_SHOW = 1;
	
	/**
	 * 頁面 Context
	 * */
	private Context mContext;
	private Activity mActivity;
	
	/**
	 * View 物件
	 * */
	private TextView tv_title;
	private TextView tv_exp_date_desc;
	private TextView tv_desc;
	private TextView ll_none_info;
	private LuckyNumberListView listView;
	
	/**
	 * 幸運號碼 Adapter
	 * */
	public LuckyNumberListAdapter luckyNumberAdapter;
	
	/**
	 * ProgressDialog
	 * */
	private ProgressDialog progressDialog;
	
	/**
	 * The two messages set the visibility of listView and ll_none_info in opposite ways. Each view
	 * is null-checked because onDestroy may have cleared it before a message is handled.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what)
			{
				case SHOW_LIST_VIEW:
					if(listView != null)
						if(listView.getVisibility() != View.VISIBLE)
							listView.setVisibility(View.VISIBLE);
					if(ll_none_info != null)
						if(ll_none_info.getVisibility() != View.GONE)
							ll_none_info.setVisibility(View.GONE);
					break;
				case NOTHING_TO_SHOW:
					if(ll_none_info != null)
						if(ll_none_info.getVisibility() != View.VISIBLE)
							ll_none_info.setVisibility(View.VISIBLE);
					if(listView != null)
						if(listView.getVisibility() != View.GONE)
							listView.setVisibility(View.GONE);
					break;
			}
		}
	};
	
	private void initListView()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {

				try
				{
					if(mContext == null)
						return;

					if(getArguments() == null)
						return;

					// These two keys match the ones LuckyNumberFragment's item click puts in the
					// bundle: the chosen campaign, and the lucky-number items already filtered to
					// that campaign.
					CampaignItem item = (CampaignItem) getArguments().getSerializable("LuckyNumberCampaignItemBundle");
					final ArrayList list = (ArrayList) getArguments().getSerializable("LuckyNumberListItemBundle");

					if(mActivity == null)
						return;

					// This runnable runs on a worker thread, so all view updates are posted to the
					// UI thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							tv_title.setText(item.getT556803());
							tv_desc.setText(item.getT556805());

							String ExpString = item.getT556806();
							String cTime = ConnectData.getCurrentDateString();

							// Characters 8 to 15 of the deadline string are compared as an integer
							// with cTime. For example, if those characters are "00000200" and
							// cTime parses to 300, then 300 > 200 and "活動已結束" is shown. A string
							// shorter than 16 characters gives "" and hides the label.
							String expireDate = ExpString.length() >= 16 ? ExpString.substring(8, 16) : "";
							if(expireDate != null && !expireDate.equals(""))
							{
								if(Integer.valueOf(cTime).intValue() > Integer.valueOf(expireDate).intValue())
								{
									tv_exp_date_desc.setText("活動已結束");
									tv_exp_date_desc.setVisibility(View.VISIBLE);
								}
								else
								{
									tv_exp_date_desc.setText("");
									tv_exp_date_desc.setVisibility(View.GONE);
								}
							}
							else
							{
								tv_exp_date_desc.setText("");
								tv_exp_date_desc.setVisibility(View.GONE);
							}

							// A non-empty list makes the list visible and gets a new adapter. A
							// null or empty list shows the empty-info text instead.
							if(list != null && list.size() > 0)
							{
								handler.sendEmptyMessage(SHOW_LIST_VIEW);
								if(listView != null)
								{
									luckyNumberAdapter = new LuckyNumberListAdapter(mContext, list);
									listView.setAdapter(luckyNumberAdapter);
								}
							}
							else
								handler.sendEmptyMessage(NOTHING_TO_SHOW);

						}
					});
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				// The loading dialog is dismissed and cleared after the UI work has been posted,
				// and also after a caught exception.
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_lucky_number_detail, null);

		tv_title = view.findViewById(R.id.tv_title);
		tv_exp_date_desc = view.findViewById(R.id.tv_exp_date_desc);
		tv_desc = view.findViewById(R.id.tv_desc);

		// The empty-state text and the list are the two views the handler switches between.
		ll_none_info = view.findViewById(R.id.tv_lucky_number);
		listView = view.findViewById(R.id.lv_lucky_number);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mContext = null;
		mActivity = null;

		listView = null;
		ll_none_info = null;

		tv_title = null;
		tv_exp_date_desc = null;
		tv_desc = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refills the cached context and activity when they are null, the same way onViewCreated
		// does.
		if(mContext == null)
			mContext = getContext();
		if(mActivity == null)
			mActivity = getActivity();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismisses a loading dialog that is still showing when the page stops. The field keeps
		// its reference.
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(mContext == null)
			mContext = getContext();
		if(mActivity == null)
			mActivity = getActivity();

		//設置本頁頁面名稱
		ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_lucky_number));

		if(CheckUtils.checkInternetConnection(mContext))
		{
			// The cast requires the context to be an Activity. A dialog is created only when none
			// exists and the activity is not finishing.
			if(progressDialog == null && !((Activity)mContext).isFinishing())
				progressDialog = ViewControl.setLoadingDialog(mContext);

			initListView();
		}
		else
		{
			// With no connection, a non-cancelable dialog is shown. Its only button pops the back
			// stack through GlobalData.fm, which leaves this page.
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
}
