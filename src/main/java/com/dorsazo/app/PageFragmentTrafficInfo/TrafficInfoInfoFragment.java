/*
 * Shows two web pages in one WebView and switches between them with a pair of tab-like buttons.
 * onCreateView wires both buttons to a MyOnClickListener and sets up the WebView. onViewCreated
 * sets the page title and simulates a tap on the left button so that the first page loads. The
 * listener loads AppData.app54 or AppData.app55, updates the shared page name and leaves one
 * button selected. The context references are filled lazily and cleared in onDestroy.
 */
package com.dorsazo.app.PageFragmentTrafficInfo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

public class TrafficInfoInfoFragment extends BaseFragment {
	private WebView webView;
	private Button bt_left, bt_right;
	
	private Context mContext;
	private Activity mActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_traffic_info, null);
		
		bt_left = (Button) view.findViewById(R.id.bt_left);
		bt_right = (Button) view.findViewById(R.id.bt_right);

		// Each button gets its own listener instance, and the listener reads the fragment's
		// fields, so it only works while the WebView and context are set.
		bt_left.setOnClickListener(new MyOnClickListener());
		bt_right.setOnClickListener(new MyOnClickListener());
		
		// The left tab is preselected so the highlight is right even before onViewCreated triggers
		// the click.
		bt_left.setSelected(true);
		
		webView = (WebView) view.findViewById(R.id.wv_traffic_info);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setDomStorageEnabled(true);
		// Multiple-window support goes together with the automatic window opening from JavaScript
		// enabled above.
		webView.getSettings().setSupportMultipleWindows(true);
		
		// setMixedContentMode exists only from Lollipop (API 21), so older devices keep their
		// default mixed-content behaviour.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
		return view;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		mContext = null;
		mActivity = null;
		
		webView = null;
	}
	
	/** Activity的onResume()中執行 onPause()之後再次進入onResume()時也執行 */
	@Override
	public void onResume(){
		super.onResume();
		
		if(mContext == null)
			mContext = getContext();
		
		if(mActivity == null)
			mActivity = getActivity();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		if(mContext == null)
			mContext = getContext();
		
		if(mActivity == null)
			mActivity = getActivity();
		
		ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_traffic_info));
		
		// The first page loads through the listener, not directly here, so it takes the same path
		// as a user tapping the left button.
		bt_left.performClick();
	}
	
	/** 反白的按鈕 */
	public class MyOnClickListener implements View.OnClickListener{
		private MyOnClickListener(){}

		@Override
		public void onClick(View v){
			// The dispatch is on the clicked view's id; the left button's id and bt_back share one
			// branch that shows the first page.
			switch(v.getId()){
				case R.id.bt_left:
				case R.id.bt_back:
					ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_traffic_info));
					
					webView.loadUrl(AppData.app54);
					
					// The selection flags are always set as a pair, so only one button appears
					// highlighted.
					bt_left.setSelected(true);
					bt_right.setSelected(false);
					break;
				case R.id.bt_right:
					ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_shuttle_bus));
					
					// The second URL replaces the current page in the same WebView, and the title
					// switches to the shuttle bus page name.
					webView.loadUrl(AppData.app55);
					
					bt_left.setSelected(false);
					bt_right.setSelected(true);
					break;
			}
		}
	}
}
