/*
 * Loads the member's campaigns and lucky numbers from the server and lists the campaigns; tapping
 * a campaign opens LuckyNumberDetailFragment with that campaign's numbers. onViewCreated caches
 * the context and activity, then either shows a loading dialog and calls initListView, or, when
 * offline, shows a dialog that pops the back stack. initListView sends the stored password and
 * card number through GetLuckyNumberDataAsync on a worker thread and waits for the reply.
 * setXMLToItem parses that reply into campaignItemArray and luckyNumberItemArray. The UI thread
 * then binds the campaign adapter, and MyOnItemOnClickListener later reads luckyNumberItemArray,
 * so a click relies on a finished parse.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.CampaignListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.CampaignItem;
import com.dorsazo.app.InfoItem.LuckyNumberItem;
import com.dorsazo.app.PostAsync.GetLuckyNumberDataAsync;
import com.dorsazo.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 幸運號碼 Fragment
 * */
public class LuckyNumberFragment extends BaseFragment {
	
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
	 * UI 物件
	 * */
	private ListView listView;
	private TextView ll_none_info;
	
	/**
	 * 活動資訊 Adapter
	 * */
	public CampaignListAdapter campaignAdapter;
	
	/**
	 * ProgressDialog
	 * */
	private ProgressDialog progressDialog;
	
	/**
	 * 解析 xml 所需物件
	 * */
	private ArrayList<CampaignItem> campaignItemArray;
	/**
	 * Lucky-number items are kept apart from campaigns and matched to a campaign only when it is
	 * clicked.
	 */
	private ArrayList<LuckyNumberItem> luckyNumberItemArray;
	
	
	/**
	 * Switches visibility between listView and ll_none_info. Each view is null-checked because
	 * onDestroy may have cleared it first.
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

					/** 取得會員資料：會員密碼、卡號 */
					String G4700101 = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
					String G4420401 = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

					/** 呼叫PostAsync作業：取得幸運號碼內容 */
					GetLuckyNumberDataAsync getLuckyNumberDataAsync = new GetLuckyNumberDataAsync(mContext, G4420401, G4700101);
					// get() blocks this worker thread until the request returns its result string,
					// which is why the call is made off the UI thread. An interruption or failure
					// lands in the first catch.
					String result = getLuckyNumberDataAsync.execute().get();

					/** 關閉作業讀取圖示 */
					if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// Both lists are created new on every load, so a reload does not add onto
					// items from an earlier load.
					luckyNumberItemArray = new ArrayList<>();
					campaignItemArray = new ArrayList<>();

					/** 解析 xml，取得內容並封裝至 CampaignItem 及 LuckyNumberItem ArrayList中 */
					setXMLToItem(result);

					if(mActivity == null)
						return;

					// With at least one campaign, the adapter and the click listener get the same
					// list, so a row position maps to the same campaign. Otherwise the empty-info
					// text is shown.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if(campaignItemArray != null && campaignItemArray.size() > 0)
							{
								handler.sendEmptyMessage(SHOW_LIST_VIEW);
								if(listView != null)
								{
									campaignAdapter = new CampaignListAdapter(mContext, campaignItemArray);
									listView.setAdapter(campaignAdapter);
									listView.setOnItemClickListener(new MyOnItemOnClickListener(campaignItemArray));
								}
							}
							else
								handler.sendEmptyMessage(NOTHING_TO_SHOW);

						}
					});
				}
				catch(InterruptedException | ExecutionException e)
				{
					e.printStackTrace();
					if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					handler.sendEmptyMessage(NOTHING_TO_SHOW);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					handler.sendEmptyMessage(NOTHING_TO_SHOW);
				}

			}
		}).start();
	}
	
	/**
	 * 解析 xml，取得內容並封裝至 CampaignItem 及 LuckyNumberItem ArrayList中
	 * */
	private void setXMLToItem(String xml)
	{
		try
		{
			// The reply is URL-decoded as UTF-8 before it is parsed as XML. If decoding throws,
			// the catch below leaves both freshly created lists empty.
			xml = URLDecoder.decode(xml, "utf-8");
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(xml);
			
			// Only TransXML elements whose T3900 value is "00" are read; all others are skipped.
			NodeList nl = doc.getElementsByTagName("TransXML");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);

				String t3900 = parser.getValue(e, "T3900");
				if(t3900 == null || !t3900.equals("00"))
					continue;
				
				/** 取得 T5573 子欄位 */
				NodeList T5573 = doc.getElementsByTagName("T5573");
				if(T5573.getLength() > 0)
				{
					for(int j = 0; j < T5573.getLength(); j++)
					{
						LuckyNumberItem lucky_number_item = new LuckyNumberItem();
						
						String t557301 = parser.getChildValue(e, "T557301", j);
						String t557302 = parser.getChildValue(e, "T557302", j);
						String t557303 = parser.getChildValue(e, "T557303", j);
						String t557304 = parser.getChildValue(e, "T557304", j);
						String t557305 = parser.getChildValue(e, "T557305", j);
						//防空值
						t557301 = StringCheck.checkStringNotNull(t557301);
						t557302 = StringCheck.checkStringNotNull(t557302);
						t557303 = StringCheck.checkStringNotNull(t557303);
						t557304 = StringCheck.checkStringNotNull(t557304);
						t557305 = StringCheck.checkStringNotNull(t557305);
						//set 欄位
						lucky_number_item.setT557301(t557301);	//活動代號
						lucky_number_item.setT557302(t557302);
						lucky_number_item.setT557303(t557303);
						lucky_number_item.setT557304(t557304);
						lucky_number_item.setT557305(t557305);
						
						luckyNumberItemArray.add(lucky_number_item);
					}
				}
				
				/** 取得 T5568 子欄位 */
				NodeList T5568 = doc.getElementsByTagName("T5568");
				if(T5568.getLength() > 0)
				{
					for(int j = 0; j < T5568.getLength(); j++)
					{
						CampaignItem campaign_item = new CampaignItem();
						
						String t556802 = parser.getChildValue(e, "T556802", j);		//活動代號
						String t556803 = parser.getChildValue(e, "T556803", j);		//活動名稱
						String t556805 = parser.getChildValue(e, "T556805", j);		//活動說明
						String t556806 = parser.getChildValue(e, "T556806", j);		//活動期限
						//防空值
						t556802 = StringCheck.checkStringNotNull(t556802);
						t556803 = StringCheck.checkStringNotNull(t556803);
						t556805 = StringCheck.checkStringNotNull(t556805);
						t556806 = StringCheck.checkStringNotNull(t556806);
						//set 欄位
						campaign_item.setT556802(t556802);
						campaign_item.setT556803(t556803);
						campaign_item.setT556805(t556805);
						campaign_item.setT556806(t556806);
						
						campaignItemArray.add(campaign_item);
					}
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
    // 宣告OnItemOnClick類別
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
		// 宣告陣列變數
		public ArrayList campaignItems;
		/**
		 * 建構子
		 */
		public MyOnItemOnClickListener(ArrayList<CampaignItem> items) {
			this.campaignItems = items;
		}

		/**
		 * ListView的ItemClick所產生的方法
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CampaignItem item = (CampaignItem) campaignItems.get(position);
			
			/** 判斷 Context，若為空，則結束 */
			if (mContext == null)
				return;
					
			String activityNo = item.getT556802();
			/** 取得幸運號碼 LuckyNumberItem，並存入對應的 ArrayList 中 */
			ArrayList luckyNumberList = new ArrayList<LuckyNumberItem>();
			// Keeps only the lucky-number items whose T557301 equals the campaign's T556802. For
			// example, items with "A1", "B2" and "A1" give a two-item list for campaign "A1".
			for(int i = 0; i < luckyNumberItemArray.size(); i++)
				if(luckyNumberItemArray.get(i).getT557301().equals(activityNo))
					luckyNumberList.add(luckyNumberItemArray.get(i));
			
			/** 傳送資料至 LuckyNumberDetailFragment 中 */
			Bundle bundle = new Bundle();
			bundle.putSerializable("LuckyNumberCampaignItemBundle", item);
			bundle.putSerializable("LuckyNumberListItemBundle", luckyNumberList);
			changeFragment(new LuckyNumberDetailFragment(), bundle);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_lucky_number, null);

		// The empty-state text and the campaign list are the two views the handler switches
		// between.
		ll_none_info = view.findViewById(R.id.tv_lucky_number);
		listView = view.findViewById(R.id.lv_campaign);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears cached references. The worker's null checks on mContext and mActivity, and the
		// handler's checks on the views, then skip work that arrives late.
		mContext = null;
		mActivity = null;

		listView = null;
		ll_none_info = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refills the cached context and activity when they are null, as onViewCreated does.
		if(mContext == null)
			mContext = getContext();
		if(mActivity == null)
			mActivity = getActivity();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismisses a loading dialog that is still showing when the page stops, without clearing
		// the field.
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
			// With no connection, a non-cancelable dialog is shown whose only button pops the back
			// stack through GlobalData.fm.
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
