/*
 * Loads a web page for a home floor list item into a WebView that has JavaScript, DOM storage,
 * wide viewport and pinch zoom enabled. onCreateView configures the WebView, then onViewCreated
 * reads the URL from the arguments and loads it only when a network is connected; without one, a
 * dialog that cannot be cancelled pops the back stack. Subclasses can read the URL from another
 * argument key by overriding urlArgument.
 */
package com.dorsazo.app.PageFragmentHomeFloorList;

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
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.R;

/**
 * Shows the link of a home floor list item, given in the "HOME_FLOOR_LIST_LINK_URL" argument.
 */
public class HomeFloorListWebViewFragment extends BaseFragment {
	private WebView webView;

	private Context mContext;
	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null root means the layout's root layout params are not applied by a
		// parent here.
		View view = inflater.inflate(R.layout.fragment_home_floor_list_webview, null);

		webView = (WebView) view.findViewById(R.id.wv_home_floor_list_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// A plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setDomStorageEnabled(true);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the references lets a later onViewCreated refill them through the null checks
		// below.
		mContext = null;
		mActivity = null;

		webView = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mContext == null)
			mContext = getContext();

		if (mActivity == null)
			mActivity = getActivity();

		String url = "";
		if (getArguments() != null) {
			// A missing key yields null, which the check below treats like an empty URL.
			url = (String) getArguments().getSerializable(urlArgument());
		}

		// 判斷網路狀態
		if (CheckUtils.checkInternetConnection(mContext)) {
			// A null or empty URL leaves the WebView blank without any message.
			if (url != null && !url.equals("")) {
				webView.loadUrl(url);
			}
		} else {
			// 無網路連線
			new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// Leaves this page by popping the shared fragment manager's back stack.
					GlobalData.fm.popBackStack();
				}
			}).setCancelable(false).show();
		}
	}

	/** The argument that holds the page's URL. */
	protected String urlArgument() {
		return "HOME_FLOOR_LIST_LINK_URL";
	}
}
