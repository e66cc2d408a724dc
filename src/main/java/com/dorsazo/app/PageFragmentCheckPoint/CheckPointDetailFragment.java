/*
 * Shows the entries of GlobalData.walletDetailItemList in a list, or a no-data text when that list
 * is empty. onCreateView binds the views. onViewCreated captures the context and activity, shows
 * the has-data layout and calls loadListData, which reads the shared global list as it is at that
 * moment and fetches nothing. The handler then switches between the has-data and no-data modes on
 * message codes 2 and 1.
 */
package com.dorsazo.app.PageFragmentCheckPoint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.app.Adapter.WalletDetailListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.R;

@SuppressLint("HandlerLeak")
public class CheckPointDetailFragment extends BaseFragment {

	private Context mContext;
	private Activity mActivity;
	
	private LinearLayout ll_have_info;
	private TextView tv_none_info;
	private ListView mListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_check_point_detail, null);
		
		mListView = (ListView)view.findViewById(R.id.lv_check_point_detail);
		
		ll_have_info = (LinearLayout)view.findViewById(R.id.ll_check_point_detail_have_info);
		tv_none_info = (TextView)view.findViewById(R.id.tv_check_point_detail_none_info);
		
		return view;
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		ll_have_info = null;
		tv_none_info = null;
		mListView = null;
		mContext = null;
		mActivity = null;
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		if(mContext == null){
			mContext = this.getContext();
		}
		
		if(mActivity == null){
			mActivity = this.getActivity();
		}
		
	}

	@Override
	public void onStop() {

		super.onStop();

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		if(mContext == null){
			mContext = this.getContext();
		}
		
		if(mActivity == null){
			mActivity = this.getActivity();
		}
		
		// The page starts in has-data mode before loading; if the global list turns out empty,
		// message 1 flips it to the no-data text.
		if(ll_have_info.getVisibility() != View.VISIBLE){
			ll_have_info.setVisibility(View.VISIBLE);
		}
		
		if(tv_none_info.getVisibility() != View.GONE){
			tv_none_info.setVisibility(View.GONE);
		}
		
		loadListData("");
		
	}
	
	private void loadListData( String chooseMonth ){
		try{
			// Without a captured context the method returns with no message sent, so the has-data
			// layout stays visible but has no adapter.
			if( mContext == null ){ return; }
			
			if(GlobalData.walletDetailItemList.size() > 0){
				
				final WalletDetailListAdapter adapter = new WalletDetailListAdapter( mContext, GlobalData.walletDetailItemList );
				
				if(mActivity == null){ return; }
				
				// The adapter is set on the UI thread, and message 2 is sent only after it is set,
				// so the layout is shown with its adapter already in place.
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if(mListView == null ){ return; }
						
						mListView.setAdapter(adapter);
						
						handler.sendEmptyMessage(2); // 切換成有資料模式顯示 listView
						
					}
				});
				
			}else{
				// 沒有資料
				handler.sendEmptyMessage(1);
			}
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	// 處理讀取資料後要執行的動作( 有無資料的顯示模式 )
	private Handler handler = new Handler(){
		
		// Runs on the looper of the thread that constructed the fragment. Each branch null-checks
		// its views because a message can still arrive after onDestroy has cleared them.
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				if(ll_have_info != null && ll_have_info.getVisibility() != View.GONE){
					ll_have_info.setVisibility(View.GONE); // 有資料模式改為不顯示
				}
				
				if(tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE){
					tv_none_info.setVisibility(View.VISIBLE); // 無資料模式改為顯示
				}
				break;
			case 2:
				if(tv_none_info != null && tv_none_info.getVisibility() != View.GONE){
					tv_none_info.setVisibility(View.GONE); // 無資料模式改為不顯示
				}
				
				if(ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE){
					ll_have_info.setVisibility(View.VISIBLE); // 有資料模式改為顯示
				}
				break;
			default:
				break;
			}
		}
	};

}
