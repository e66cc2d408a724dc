/*
 * Shows a web page inside a fragment. onCreateView inflates the layout and sets up the WebView,
 * and onViewCreated sets the page title and chooses where the URL comes from. When the device is
 * online and AppData.app15 already holds a non-empty URL, that URL loads at once; otherwise
 * GetAppDataAsync runs and the page loads only if it reports "00". When offline, a dialog that
 * cannot be cancelled is shown, and its button pops the back stack. The context and activity
 * references are cached in onViewCreated or onResume and cleared with the WebView in onDestroy.
 */
package com.dorsazo.app.PageFragmentSweetService;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

public class SweetServiceFragment extends BaseFragment {
	private WebView webView;
	
	private Context mContext;
	private Activity mActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sweet_service, null);
		
		webView = (WebView) view.findViewById(R.id.wv_sweet_service);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays on through the built-in controls, while the on-screen zoom buttons are
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setDomStorageEnabled(true);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mContext = null;
		mActivity = null;
		
		// Clearing this reference lets the async callback in onViewCreated see null and skip
		// loading once the fragment is gone.
		webView = null;
	}
	
	/** Activity的onResume()中執行 onPause()之後再次進入onResume()時也執行 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The references are filled only when missing, so later resumes keep the values already
		// cached.
		if (mContext == null)
			mContext = getContext();
		
		if (mActivity == null)
			mActivity = getActivity();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The context has to be set here, because the page-name lookup below uses it directly.
		if (mContext == null)
			mContext = getContext();
		
		if (mActivity == null)
			mActivity = getActivity();
		
		ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_sweet_service));
		
		// 判斷網路狀態
		if (CheckUtils.checkInternetConnection(mContext)) {
			if (AppData.app15 != null && !AppData.app15.equals("")) {
				// 有App資料 直接載入網頁
				webView.loadUrl(AppData.app15);
			} else {
				// 沒有App資料 重新取得
				new GetAppDataAsync(mContext, false) {
					@Override
					protected void onPostExecute(Object response) {
						// The webView null check covers the fragment being destroyed while the
						// request was still running.
						if (response != null && response.equals("00") && webView != null) {
							// 獲取成功
							webView.loadUrl(AppData.app15);
						}
					}
				}.execute();
			}
		} else {
			// 無網路連線
			new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					GlobalData.fm.popBackStack();
				}
			}).setCancelable(false).show();
		}
	}
}
