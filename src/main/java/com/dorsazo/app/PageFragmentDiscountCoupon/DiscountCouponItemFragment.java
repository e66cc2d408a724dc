/*
 * Shows one discount coupon passed in through the fragment arguments and offers one way to redeem
 * it, chosen by the "redeemOption" argument: an in-app barcode with a countdown, a camera scan, a
 * typed code, or a notice to go to the counter. onViewCreated calls findViews, which fills the
 * views and wires the button listeners; those listeners open dialogs, a WebView, the scanner
 * activity or a write-off request. Write-off results come back as a "GET_CHEQUE_WRITEOFF_RESULT"
 * broadcast that onResume registers and onStop unregisters. The isBackFromQRWriteOff flag, set
 * just before the scanner starts, makes the next onResume replace this page with the coupon list.
 */
package com.dorsazo.app.PageFragmentDiscountCoupon;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.BarcodeUtils;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.LoginECByToken;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.TimeParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.PostAsync.ChequeScanWriteOffAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.ScannerActivity;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

public class DiscountCouponItemFragment extends BaseFragment {
	private Context mContext;
	private Activity mActivity;
	private ScrollView scrollView;
	private LinearLayout ll_button_group;
	private WebView wv_discount_coupon;
	private ImageView iv_img;
	private TextView tv_date,tv_description,tv_please_go_to_counter_and_show_member_card;
	private Button bt_use,btn_give_to_friend,bt_scan,bt_key_in;
	private DiscountCouponItem discountCouponItem;
	private String idNumber;
	private ProgressDialog progressDialog;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
	 * recognise the camera request.
	 */
	private static final int SCAN_PERMISSION = 0;
	/**
	 * Set in scanHandler just before ScannerActivity starts, then read and cleared in onResume so
	 * the return from the scanner navigates to the list once.
	 */
	private boolean isBackFromQRWriteOff = false;
	/**
	 * Stops onResume from registering chequeWriteOff a second time when it runs again without an
	 * onStop in between; onStop clears it.
	 */
	private boolean receiversRegistered = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so layout_ attributes on the layout's root view are not
		// applied from the container.
		View v = inflater.inflate(R.layout.fragment_discount_coupon_item, null);
		ViewControl.setIsDiscountCoupon(true);
		scrollView = (ScrollView)v.findViewById(R.id.scrollView);
		ll_button_group = (LinearLayout)v.findViewById(R.id.ll_button_group);
		wv_discount_coupon = (WebView)v.findViewById(R.id.wv_discount_coupon);
		tv_date = (TextView)v.findViewById(R.id.tv_discount_coupon_item_date);
		tv_description = (TextView)v.findViewById(R.id.tv_discount_coupon_item_description);
		iv_img = (ImageView)v.findViewById(R.id.iv_discount_coupon_item_img);
		bt_use = (Button)v.findViewById(R.id.bt_discount_coupon_item_use);
		bt_scan = (Button)v.findViewById(R.id.bt_discount_coupon_item_scan);
		bt_key_in = (Button)v.findViewById(R.id.bt_discount_coupon_item_key_in);
		tv_please_go_to_counter_and_show_member_card = (TextView)v.findViewById(R.id.tv_please_go_to_counter_and_show_member_card);
		btn_give_to_friend = (Button)v.findViewById(R.id.bt_discount_coupon_item_to_friend);
		return v;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Listeners that test mContext or mActivity for null return without acting once these
		// references are dropped.
		mContext = null;
		mActivity = null;
		iv_img = null;
		tv_date = null;
		tv_description = null;
		bt_use = null;
		bt_scan = null;
		bt_key_in = null;
		tv_please_go_to_counter_and_show_member_card = null;
		btn_give_to_friend = null;
		idNumber = null;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Context and activity are cached here and reused by every dialog and listener; onResume
		// repeats the same lookup.
		if(mContext==null){
			mContext = getContext();
		}
		if (mActivity==null){
			mActivity = getActivity();
		}

		ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_discount_coupon));
		findViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mContext==null){
			mContext = getContext();
		}
		if (mActivity==null){
			mActivity = getActivity();
		}
		// returning from the scanner after a write-off: go back to the coupon list
		if (isBackFromQRWriteOff) {
			// Cleared before navigating so one scanner trip leads to one return to the list.
			isBackFromQRWriteOff = false;
			// Pops the back stack and opens DiscountCouponFragment with the same CouponType this
			// page received, so the list shows the same coupon type; without arguments the type is
			// an empty string.
			ViewControl.popBackFragment(0);
			Bundle discountCouponFragment = getArguments();
			String CouponType = discountCouponFragment == null? "" :  discountCouponFragment.getString("CouponType");
			Bundle transmitData = new Bundle();
			transmitData.putString("CouponType", CouponType);
			changeFragmentWithTag(new DiscountCouponFragment(), transmitData, "DiscountCouponFragment");
		}

		if (receiversRegistered) return;
		// From API 33 the flag argument is used and RECEIVER_NOT_EXPORTED blocks broadcasts from
		// other apps; older versions limit senders to holders of the permission named by
		// BroadcastMSG.NOT_EXPORTED_PERMISSION.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(this.chequeWriteOff, new IntentFilter("GET_CHEQUE_WRITEOFF_RESULT"), Context.RECEIVER_NOT_EXPORTED);
		}else{
			mContext.registerReceiver(this.chequeWriteOff, new IntentFilter("GET_CHEQUE_WRITEOFF_RESULT"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
		}
		receiversRegistered = true;
	}
	@Override
	public void onStop() {
		super.onStop();
		// Dismissed so the loading dialog does not outlive the visible page.
		if(progressDialog!=null){
			progressDialog.dismiss();
		}

		// Pairs with the registration in onResume; clearing the flag lets the next onResume
		// register the receiver again.
		if(this.chequeWriteOff!=null){
			mContext.unregisterReceiver(this.chequeWriteOff);
		}
		receiversRegistered = false;
	}
	/**
	 * Reads the arguments, shows one redeem control, loads the image, sets date and description,
	 * then attaches listeners in order. Each early return on a null view leaves every listener
	 * after it unattached, and missing arguments leave the page empty.
	 */
	private void findViews(){
		Bundle bundle = getArguments();
		if(bundle==null){
			return;
		}
		String date_s = bundle.getString("date");
		String urlImageBig = bundle.getString("urlImageBig");
		String description = bundle.getString("description");
		// True only when the argument is exactly "1"; absent or any other value hides the
		// give-to-friend button.
		boolean canGiveToFriend = bundle.getString("canGiveToFriend")!=null && bundle.getString("canGiveToFriend").equals("1");
		String redeemOption = bundle.getString("redeemOption");
		// All four redeem controls are hidden first so the switch below shows exactly one of them.
		bt_use.setVisibility(View.GONE);
		bt_scan.setVisibility(View.GONE);
		bt_key_in.setVisibility(View.GONE);
		tv_please_go_to_counter_and_show_member_card.setVisibility(View.GONE);

		// The arguments must carry redeemOption, since a switch on a null String throws
		// NullPointerException; unrecognised values fall to the default and show the use button.
		switch (redeemOption) {
			case "1":// using_apps
				bt_use.setVisibility(View.VISIBLE);
				break;
			case "2":// qrcode_scan
				bt_scan.setVisibility(View.VISIBLE);
				break;
			case "3":// user_input
				bt_key_in.setVisibility(View.VISIBLE);
				break;
			case "4":// using_personal_id
				tv_please_go_to_counter_and_show_member_card.setVisibility(View.VISIBLE);
				break;
			default:
				bt_use.setVisibility(View.VISIBLE);
				break;
		}

		idNumber = bundle.getString("IDNumber");
		// The coupon stored under "map" is the object every button handler below works on.
		discountCouponItem = (DiscountCouponItem) bundle.getSerializable("map");	
		date_s =StringParser.getCompleteDate(mContext,date_s);	
		String picType = null;
		// picType is the last four characters of the URL, e.g. a URL ending in "banner.PNG" gives
		// ".PNG"; null URLs or URLs shorter than four characters leave it null.
		if (urlImageBig != null && urlImageBig.length()>=4) {
			picType = urlImageBig.substring(urlImageBig.length()-4,urlImageBig.length());
		}
		if(mContext == null || iv_img == null) {
			return;
		}
		// Only URLs ending in .jpg, .png or .gif, compared ignoring case, are loaded; any other
		// URL leaves iv_img with its layout image.
		if (urlImageBig != null && !urlImageBig.equals("") && 
				(picType.equalsIgnoreCase(".jpg") || picType.equalsIgnoreCase(".png") || picType.equalsIgnoreCase(".gif"))){
			//將取得的URL轉成圖片
			RequestOptions options = new RequestOptions()
					.error(R.drawable.ic_title_logo);

			Glide.with(mContext)
					.load(urlImageBig)
					.apply(options)
					.into(iv_img);
		}
		if(tv_date == null || tv_description == null) {
			return;
		}
		tv_date.setText(date_s);
		tv_description.setText(description);
		if(btn_give_to_friend == null) {
			return;
		}
		if(canGiveToFriend) {
			btn_give_to_friend.setVisibility(View.VISIBLE);
		}else{
			btn_give_to_friend.setVisibility(View.GONE);
		}
		// A T554940 of "Y" changes the use button's label, and its click then opens the web view
		// instead of the barcode flow.
		if(discountCouponItem.getT554940().equals("Y")) {
			bt_use.setText(R.string.text_use_immediately_go);
		}
		if (bt_use == null) {
			return;
		}
		bt_use.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "Y" path calls connectApiNDoForUrl and then openWebView; any other value
				// first asks for confirmation, and only the positive button leads to
				// connectApiNDo.
				if(discountCouponItem.getT554940().equals("Y")){
					connectApiNDoForUrl(discountCouponItem);
					openWebView(discountCouponItem);
				}else {
					// 展開優惠／ 優惠申請對話框
					AlertDialog.Builder applyAlertDialog = new AlertDialog.Builder(mContext);
					if (mActivity == null) {
						return;
					} else {
						View alertDialogView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
						applyAlertDialog.setView(alertDialogView);
						TextView bt_pos = (TextView) alertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
						TextView bt_neg = (TextView) alertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
						TextView tv_message1 = (TextView) alertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
						TextView tv_message2 = (TextView) alertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
						TextView tv_title = (TextView) alertDialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
						final AlertDialog dialog_1 = applyAlertDialog.create();

						String title = mContext.getResources().getString(R.string.text_remind);
						String msg1 = mContext.getResources().getString(R.string.discount_alert_use_msg1);
						// The minutes shown come from AppData.app01 through
						// TimeParser.millisToMin, the same duration the barcode countdown in
						// connectApiNDo runs for.
						String msg2 = String.format("按下確定\n倒數 %s 分鐘後失效\n(截圖無效)", TimeParser.millisToMin(AppData.app01));
						if(discountCouponItem.getT554940().equals("Y")) {
							bt_pos.setText(R.string.text_use_immediately_go);
						}
						tv_title.setText(title);
						tv_message1.setText(msg1);
						tv_message2.setText(msg2);
						tv_message2.setTextColor(getResources().getColor(R.color.color_red_2));
						bt_pos.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Opens the barcode dialog and then closes this confirmation.
								connectApiNDo(discountCouponItem);
								dialog_1.dismiss();
							}
						});
						bt_neg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog_1.dismiss();
							}
						});
						dialog_1.show();
					}
				}
			}
		});

		if (btn_give_to_friend == null) {
			return;
		}
		btn_give_to_friend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands this page's whole argument Bundle to DiscountCouponItemToFriendFragment,
				// replacing the content of frame_fragment_contain through the shared GlobalData.fm
				// and adding the change to the back stack so Back returns here.
				Bundle bundle = getArguments();
				FragmentTransaction ft = GlobalData.fm.beginTransaction();
				Fragment fragment = new DiscountCouponItemToFriendFragment();
				fragment.setArguments(bundle);
				ft.replace(R.id.frame_fragment_contain, fragment);
				ft.addToBackStack(DiscountCouponItemToFriendFragment.class.getName());
				ft.commit();
			}
		});
		// discount coupon: 立即掃描 頁面中的按鈕
		if (bt_scan == null) {
			return;
		}
		bt_scan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mContext==null) {
					return;
				}
				// Without camera permission on API 23 or later a runtime request is made and the
				// scanner starts from onRequestPermissionsResult; below API 23 permissions are
				// granted at install, so, as when already granted, message 1 starts it directly.
				if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
						requestPermissions(new String[]{Manifest.permission.CAMERA},SCAN_PERMISSION);
					}else {
						scanHandler.sendEmptyMessage(1);
					}
				} else {
					scanHandler.sendEmptyMessage(1);
				}
			}
		});

		// discount coupon: key-in qr code, 打開key in qr code 窗口
		if (bt_key_in == null) {
			return;
		}
		bt_key_in.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder qrCodeAlertDialog = new AlertDialog.Builder(mContext);
				if (mActivity == null) {
					return;
				}
				View alertDialogView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_discount_coupon_key_in_qrcode, null);
				qrCodeAlertDialog.setView(alertDialogView);
				TextView bt_pos = (TextView) alertDialogView.findViewById(R.id.tv_pos_btn);
				TextView bt_neg = (TextView) alertDialogView.findViewById(R.id.tv_neg_btn);
				final EditText qrCode = (EditText) alertDialogView.findViewById(R.id.ed_qrcode);
				final AlertDialog dialog_1 = qrCodeAlertDialog.create();
				bt_pos.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Input is trimmed first, so whitespace-only input counts as empty, shows
						// the toast and keeps the dialog open for another try.
						String qrCode_info = qrCode.getText().toString().trim();
						if(qrCode_info!=null && !qrCode_info.equals("")) {
							// The typed code is sent as oriCode, the same write-off path a scan
							// reaches.
							connectApiChequeScanQrWriteOff(discountCouponItem, qrCode_info);
							dialog_1.dismiss();
						} else {
							Toast.makeText(mContext, R.string.hint_please_type_in_qrcode,Toast.LENGTH_LONG).show();
						}
					}
				});
				bt_neg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog_1.dismiss();
					}
				});
				dialog_1.show();
			}
		});
	}
	/**
	 * Replaces the scroll view and buttons with the web view, configures it, then has
	 * LoginECByToken load it using T554941. The loading dialog is dismissed right after the
	 * LoginECByToken call returns, not when a page finishes loading.
	 */
	private void openWebView(final DiscountCouponItem discountCouponItem){
		if(discountCouponItem!=null){
			//加入讀取訊息
			if(progressDialog == null && !((Activity)mContext).isFinishing()){
				progressDialog = ViewControl.setLoadingDialog(mContext);
			}

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scrollView.setVisibility(View.GONE);
					ll_button_group.setVisibility(View.GONE);
					wv_discount_coupon.setVisibility(View.VISIBLE);
				}
			});

			wv_discount_coupon.getSettings().setJavaScriptEnabled(true);
			wv_discount_coupon.getSettings().setLoadWithOverviewMode(true);
			wv_discount_coupon.getSettings().setUseWideViewPort(true);
			// Each setter replaces the previous client, so WebViewClientForLine and the chrome
			// client set further down are the ones in effect.
			wv_discount_coupon.setWebViewClient(new WebViewClient());
			wv_discount_coupon.setWebChromeClient(new WebChromeClient());
			wv_discount_coupon.setWebViewClient(new WebViewClientForLine());

			wv_discount_coupon.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			wv_discount_coupon.getSettings().setBuiltInZoomControls(true);
			wv_discount_coupon.getSettings().setDisplayZoomControls(false);
			wv_discount_coupon.getSettings().setAllowUniversalAccessFromFileURLs(true);
			wv_discount_coupon.getSettings().setDomStorageEnabled(true);
			// With multiple windows enabled, window.open and target=_blank links reach
			// onCreateWindow below instead of loading in place.
			wv_discount_coupon.getSettings().setSupportMultipleWindows(true);
			wv_discount_coupon.setWebChromeClient(new WebChromeClient() {
				// Builds a child WebView inside the main one and hands it back through the
				// WebViewTransport in resultMsg; sending the message lets WebView load the new
				// window's page into it, and returning true reports that the window was created.
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
					view.scrollTo(0,0);
					final WebView childWebView = new WebView(getContext());
					childWebView.getSettings().setJavaScriptEnabled(true);
					childWebView.getSettings().setSupportZoom(true);
					childWebView.getSettings().setBuiltInZoomControls(true);
					childWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
					childWebView.getSettings().setSupportMultipleWindows(true);
					view.addView(childWebView);
					WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					transport.setWebView(childWebView);
					resultMsg.sendToTarget();

					childWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// loads the url in this child view if it has the keywords below.
							if(url.contains("accounts.google.com") ||
									url.contains("pay.google.com") ||
									url.contains("accounts.youtube.com")){
								view.loadUrl(url);
								return true;
							}
							return false;
						}
					});
					childWebView.setWebChromeClient(new WebChromeClient(){
						// When the page calls window.close, the child is removed from
						// wv_discount_coupon, uncovering the main page.
						public void onCloseWindow(WebView window){
							super.onCloseWindow(window);
							if(childWebView != null){
								wv_discount_coupon.removeView(childWebView);
							}
						}
					});
					return true;
				}

				public void onCloseWindow(WebView window) {
					super.onCloseWindow(window);
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// allow passive mixed content (images), not http scripts
				wv_discount_coupon.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			new LoginECByToken(mContext,wv_discount_coupon,discountCouponItem.getT554941()).LoginECByToken();
			if (progressDialog != null){
				progressDialog.dismiss();
			}
		}
	}
	/**
	 * Share links and app-scheme URLs leave the WebView as Intents; every other URL is loaded in
	 * the same view. Both branches return true, so WebView never handles navigation itself.
	 */
	public class WebViewClientForLine extends WebViewClient{
		private WebViewClientForLine() {}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if(url.contains("line.naver.jp") ||
					url.contains("www.facebook.com/share") ||
					url.contains("line.me/share") ||
					url.contains("mailto:") ||
					url.contains("intent://") ||
					url.contains("line://") ||
					url.contains("fb://")){
				Intent intent = null;
				try {
					intent = Intent.parseUri(url,0);
				}catch (URISyntaxException e){
					e.printStackTrace();
				}
				if (intent != null) {
					// The BROWSABLE category, cleared component and selector, and removed
					// URI-grant flags keep a page-supplied Intent to activities that accept
					// browser links, so it cannot name a specific component or pass URI
					// permissions.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
					try {
						// When no app handles the Intent the exception is caught and the page
						// stays as it is.
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}else{
				view.loadUrl(url);
				return true;
			}
		}
	}

	/**
	 * Shows a non-cancelable dialog with a barcode built from idNumber and a countdown; its finish
	 * button asks for confirmation, then returns to the coupon list with CouponType "N". An absent
	 * or empty idNumber shows a toast instead, and any exception while building the dialog is
	 * caught and printed.
	 */
	private void connectApiNDo (final DiscountCouponItem discountCouponItem) {
		try {
			if(!(discountCouponItem != null && mContext != null)) {
				return;
			}
			if (progressDialog == null && !((Activity) mContext).isFinishing()) {
				progressDialog = ViewControl.setLoadingDialog(mContext);
			}
			if (progressDialog!=null){
				progressDialog.dismiss();
			}
			if(idNumber!=null && !idNumber.equals("")) {
				AlertDialog.Builder applyDialog = new AlertDialog.Builder(mContext);
				if (mActivity == null) {
					return;
				}
				View alertDialogView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_discount_coupon_item_use_coupon_dialog, null);
				applyDialog.setView(alertDialogView);

				TextView title_tx = (TextView)alertDialogView.findViewById(R.id.tv_discount_coupon_item_title);
				ImageView barcode_im = (ImageView)alertDialogView.findViewById(R.id.iv_discount_coupon_item_barcode);
				TextView barcodeNumber_tx = (TextView)alertDialogView.findViewById(R.id.tv_discount_coupon_item_barcode_number);
				TextView timer_tx = (TextView)alertDialogView.findViewById(R.id.tv_discount_coupon_item_barcode_timer);
				TextView btn_finish = (TextView)alertDialogView.findViewById(R.id.tv_discount_coupon_item_dialog_pos_btn);
				final AlertDialog dialog = applyDialog.create();
				// Back presses and outside taps cannot close the barcode dialog; only the
				// confirmed finish flow dismisses it.
				dialog.setCancelable(false);
				title_tx.setText(discountCouponItem.getT554913());
				String barCodeString = idNumber;
				// The barcode image and the number shown under it both come from idNumber.
				barcode_im.setImageBitmap(BarcodeUtils.buildBarcode(mContext,barCodeString));
				barcodeNumber_tx.setText(barCodeString);
				btn_finish.setOnClickListener(view -> {

					AlertDialog.Builder applyBuilder = new AlertDialog.Builder(mContext);
					View alertDialogView1 = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
					applyBuilder.setView(alertDialogView1);
					View bt_pos = (TextView)alertDialogView1.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
					View bt_neg = (TextView)alertDialogView1.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
					TextView tv_message1 = (TextView)alertDialogView1.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
					View tv_message2 = (TextView)alertDialogView1.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
					TextView tv_title = (TextView)alertDialogView1.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
					final AlertDialog dialog_1 = applyBuilder.create();

					String title = "提醒";
					String msg = "是否確認用完該抵用券, 並且關閉條碼視窗返回上一頁?";

					tv_title.setText(title);
					tv_message1.setText(msg);
					tv_message2.setVisibility(View.GONE);
					// After a confirmed use the list reopens with CouponType fixed to "N" rather
					// than the type this page received.
					final String CouponType = "N";

					bt_pos.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Both dialogs are closed before navigating, then the same
							// pop-and-replace as onResume opens the list.
							dialog.dismiss();
							dialog_1.dismiss();
							ViewControl.popBackFragment(0);
							Bundle bundle = new Bundle();
							bundle.putSerializable("CouponType",CouponType);

							changeFragmentWithTag(new DiscountCouponFragment(), bundle,"DiscountCouponFragment");

						}
					});
					bt_neg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog_1.dismiss();
						}
					});
					dialog_1.show();
				});

				dialog.show();

				// barcode countdown
				new CountDownTimer(AppData.app01, 1000) {
					public void onTick(long millisUntilFinished) {
						String timer = String.format("%02d:%02d",
								TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
								TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
						);
						timer_tx.setText(timer);
					}
					public void onFinish() {
						timer_tx.setText("條碼已逾時!");
					}
				}.start();
			}else{
				Toast.makeText(mContext, R.string.text_nothing_to_show,Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}




	private void connectApiNDoForUrl(DiscountCouponItem discountCouponItem){
	}

	/**
	 * The outcome is shown when a GET_CHEQUE_WRITEOFF_RESULT broadcast reaches chequeWriteOff;
	 * this method only starts ChequeScanWriteOffAsync with the coupon and code.
	 */
	private void connectApiChequeScanQrWriteOff(DiscountCouponItem discountCouponItem, String oriCode) {
		if (mContext==null) {
			return;
		}
		SharePreferencesUtility.getMemberLoginPw(mContext,SharedFunctions.mMemberLoginPw);
		SharePreferencesUtility.getMemberCardNumber(mContext,SharedFunctions.mMemberCardNumber);
		new ChequeScanWriteOffAsync(mContext, discountCouponItem, oriCode).execute();
	}

	/**
	 * Runs on the thread that created the fragment; routing the launch through message 1 lets
	 * onRequestPermissionsResult delay it with postDelayed.
	 */
	private Handler scanHandler = new Handler() {// 可以將Message物件暫存在 Message Queue
		public void handleMessage (Message msg) {
			switch (msg.what) {
				case 1:
					// The ViewControl flags and isBackFromQRWriteOff are set before the mContext
					// check, so they change even when the scanner does not start.
					ViewControl.scanComeFromQRcodeOrNot=false;
					ViewControl.scanComeFromChequeWriteOff = true;
					isBackFromQRWriteOff = true;
					if (mContext==null) {
						return;
					}
					Intent intent = new Intent();
					intent.setClass(mContext,ScannerActivity.class);
					// The coupon goes to ScannerActivity under the extra key "T5549".
					intent.putExtra("T5549",discountCouponItem);
					startActivity(intent);
					break;
			}
		};
	};
	private BroadcastReceiver chequeWriteOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent updateWindowCS) {
			// The broadcast must carry ApiResponseCode, since equals is called on it. "00" shows a
			// success dialog whose button returns to the list with the original CouponType; any
			// other code shows the message from ErrorData.buildErrorMsg.
			String resultCode = updateWindowCS.getStringExtra("ApiResponseCode");
			if (resultCode.equals("00")){
				final String message;
				message = "核銷成功";
				String title = getResources().getString(R.string.text_remind);
				String confirm = getResources().getString(R.string.text_sure);
				new AlertDialog.Builder(mContext)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ViewControl.popBackFragment(0);
								Bundle bundle1 = getArguments();
								final String CouponType = (bundle1 ==null)?"":bundle1.getString("CouponType");
								Bundle transmitData = new Bundle();
								transmitData.putString("CouponType",CouponType);
								changeFragmentWithTag(new DiscountCouponFragment(), transmitData,"DiscountCouponFragment");

							}
						})
						.show();
			}else{
				String errorMessage = updateWindowCS.getStringExtra("ApiResponseErrorMsg");
				// A missing or empty error message is passed on as an empty string.
				errorMessage = (errorMessage==null||errorMessage.equals(""))?"":errorMessage;
				String title = getResources().getString(R.string.text_error_happen);
				String confirm = getResources().getString(R.string.text_sure);
				String message = ErrorData.buildErrorMsg(resultCode,errorMessage);
				new AlertDialog.Builder(mContext)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		}
	};
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == SCAN_PERMISSION) {
			// Granted starts the scanner through the handler after 700 ms; a denial, or empty
			// results from a cancelled request, shows a toast asking for camera access.
			if (grantResults.length> 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
				scanHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						scanHandler.sendEmptyMessage(1);
					}
				}, 700);
			}else{
				if (mContext==null) {
					return;
				}
				Toast.makeText(mContext,"為方便您使用掃描功能, 請同意相機使用權限!",Toast.LENGTH_SHORT).show();
			}
		}
	}
}
