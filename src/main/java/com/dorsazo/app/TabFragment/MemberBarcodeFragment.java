/*
 * Shows a member's cards and related shortcuts on one screen. onCreateView binds the views, reads
 * stored member values into labels, starts a background hint request and may show a birthday
 * reminder; onViewCreated then forces full window brightness, picks the online or offline panel
 * and loads card data into the ViewPager. From onResume, a Handler ticks once a second, showing
 * MemberInfoData.dynamicMillis as mm:ss and reloading cards after the display reaches 00:01. A
 * broadcast also reloads cards. onStop cancels the ticks, unregisters the receiver and restores
 * the saved brightness. onCreateView must run before onViewCreated, because findViews uses the
 * panel fields it sets.
 */
package com.dorsazo.app.TabFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.dorsazo.app.Adapter.CardPagerAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.BarcodeUtils;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GPSTracker;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.ListenerUtils.MemberBarcodeOnClickListener;
import com.dorsazo.app.PageFragmentEInvoiceCarrierSetting.EInvoiceCarrierSettingFragment;
import com.dorsazo.app.PageFragmentLicensePlateSetting.LicensePlateSettingFragment;
import com.dorsazo.app.PageFragmentPrecautionWebview.PrecautionWebviewFragment;
import com.dorsazo.app.PostAsync.CardDataInquiryAsync;
import com.dorsazo.app.PostAsync.GetSweetMessageAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.PrecautionScannerActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class MemberBarcodeFragment extends BaseFragment {
	private Activity mActivity;
	private Context mContext;
	private TextView tv_timer, tv_car_no, tv_einvoice_carrier, tv_hint;
	private LinearLayout ll_with_network, ll_no_network, ll_phase_1, ll_phase_2, ll_phase_3, ll_phase_4, ll_phase_5, ll_phase_6;
	/**
	 * System brightness saved in onViewCreated on the 0-255 scale; it stays 0 if reading the
	 * setting failed.
	 */
	private int curBrightnessValue = 0;
	private GPSTracker gps;
	private ViewPager viewPager;
	private CardPagerAdapter adapter;
	/**
	 * Shared loading dialog; it is created and dismissed only on the UI thread, and it is set back
	 * to null when dismissed so the next load can create a new one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Guards registerReceiver so repeated onResume calls without an onStop in between register the
	 * receiver only once.
	 */
	private boolean receiversRegistered = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (mContext == null) {
			mContext = getContext();
		}
		if (mActivity == null) {
			mActivity = getActivity();
		}
		
		// 儲存當前亮度
		try {
			// The system value is read before the window is forced to 1f, so onStop can restore
			// it. If the read throws, the window override below is skipped as well.
			curBrightnessValue = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			// 設定當前亮度
			WindowManager.LayoutParams lpa = mActivity.getWindow().getAttributes();
			lpa.screenBrightness = 1f;
			mActivity.getWindow().setAttributes(lpa);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 依網路狀況設定版面
		if (CheckUtils.checkInternetConnection(mContext)) {
			// Visibility is written only when it differs from the target state, so repeated calls
			// leave the views as they are.
			if(ll_with_network.getVisibility() != View.VISIBLE)
				ll_with_network.setVisibility(View.VISIBLE);
			if(ll_no_network.getVisibility() != View.GONE)
				ll_no_network.setVisibility(View.GONE);
		} else {
			if(ll_no_network.getVisibility() != View.VISIBLE)
				ll_no_network.setVisibility(View.VISIBLE);
			if(ll_with_network.getVisibility() != View.GONE)
				ll_with_network.setVisibility(View.GONE);
		}
		
		// 設定頁面名稱
		ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_member_barcode));

		// 設定元件相關
		findViews();
		
		// 重置logout倒數
		Intent intent = new Intent();
		intent.setAction("RESET_TIMER_BS");
		mContext.sendBroadcast(intent);

		// Opened by the precaution link: the scanner starts once.
		if (getArguments() != null && getArguments().getBoolean("Precaution")) {
			getArguments().remove("Precaution");
			// Removing the key first means a later view creation with the same arguments does not
			// launch the scanner again.
			scannerHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * All six phase panels share one listener instance. The two underlined labels open their
	 * settings fragments, and the first card load starts last, after the listeners are in place.
	 */
	private void findViews() {
		// 設定监听器
		MemberBarcodeOnClickListener listener = new MemberBarcodeOnClickListener(mContext, mActivity, GlobalData.fm);
		ll_phase_1.setOnClickListener(listener);
		ll_phase_2.setOnClickListener(listener);
		ll_phase_3.setOnClickListener(listener);
		ll_phase_4.setOnClickListener(listener);
		ll_phase_5.setOnClickListener(listener);
		ll_phase_6.setOnClickListener(listener);
		tv_car_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeFragment(new LicensePlateSettingFragment(), null);
			}
		});
		
		tv_einvoice_carrier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeFragment(new EInvoiceCarrierSettingFragment(), null);
			}
		});

		getCardData();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Case 1 is one tick: it formats the value and re-posts itself about every second;
			// case 2 cancels the whole chain.
			switch (msg.what) {
			case 1: // 設定timer
				// Minutes, then the leftover seconds. For example, 65000 ms gives toMinutes 1 and
				// 65 - 60 = 5 seconds, shown as "01:05".
				String display_Time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis),
						TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis)));

				// This is a substring test, so a three-digit minute value such as "100:01" also
				// matches.
				if (display_Time.contains("00:01")) {
					if (tv_timer == null) {
						return;
					}

					tv_timer.setText(display_Time);
					
					// At 00:01 the label shows 00:01, then 00:00 one second later, and one second
					// after that the cards are reloaded and ticking resumes. No tick is posted
					// during these two seconds.
					handler.postDelayed(new Runnable() {
						public void run() {
							if (tv_timer == null) {
								return;
							}
							
							tv_timer.setText("00:00");
							
							handler.postDelayed(new Runnable() {
								public void run() {
									// 更新UI
									if (viewPager == null) {
										return;
									}

									if (mContext == null) {
										return;
									}
									
									getCardData();
									sendEmptyMessage(1);
								}
							}, 1000);
						}
					}, 1000);
				}
				else {
					if (tv_timer == null) {
						return;
					}

					tv_timer.setText(display_Time);
					// Only the latest tick runnable is kept in this field.
					this.tickRunnable = new Runnable() {
						public void run() {
							sendEmptyMessage(1);
						}
					};
					handler.postDelayed(tickRunnable, 1000);
				}

				break;
			case 2: // remove handler
				// Clears every queued tick message and runnable on this handler, including the
				// delayed 00:01 steps.
				handler.removeCallbacksAndMessages(null);
				break;
			}
		}

		private Runnable tickRunnable;
	};

	/**
	 * Listens for the GET_RETURN_RESET_TIMER_BS action registered in onResume and reloads the
	 * cards each time it arrives.
	 */
	private BroadcastReceiver getReturnResetTimer = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getCardData();
		}
	};
	
	/**
	 * Runs the inquiry on a new thread because .get() blocks until the result is ready. Every UI
	 * change is sent back through runOnUiThread. If the result is empty or the call fails, the
	 * loading dialog is dismissed and the current adapter stays as it is.
	 */
	private void getCardData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// This casts mContext to Activity. Any exception here, including a
								// failed cast, is swallowed, so loading goes on without a dialog.
								if (progressDialog == null && !((Activity) mContext).isFinishing()) {
									progressDialog = ViewControl.setLoadingDialog(mContext);
								}
							} catch (Exception e) {
							}
						}
					});

					// Login password and card number come from shared preferences on every call,
					// so values saved after login changes are picked up.
					String sLogin_pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
					String sCard_no = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

					@SuppressWarnings("unchecked")
					final ArrayList cardList = (ArrayList) new CardDataInquiryAsync(mContext, sCard_no, sLogin_pw, true).execute().get();
					
					// The adapter is rebuilt only when at least one card is returned; the dialog is
					// dismissed either way (it is not cancelable).
					if ((cardList == null || cardList.size() == 0) && mActivity != null) {
						// The dialog creation was queued on the UI thread before this, so it has
						// already run when this dismissal runs.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
									progressDialog = null;
								}
							}
						});
					}
					if (cardList != null && cardList.size() > 0) {
						if (mActivity == null) {
							return;
						}
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mContext == null) {
									return;
								}

								// A new adapter replaces the old one on each successful load, so
								// the pager shows only the latest card list.
								adapter = new CardPagerAdapter(mContext, cardList);
								viewPager.setAdapter(adapter);
								
								if (mActivity == null) {
									return;
								}
								// This is already on the UI thread, so runOnUiThread runs the
								// dismissal right away instead of queuing it.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (progressDialog != null && progressDialog.isShowing()) {
												progressDialog.dismiss();
												progressDialog = null;
											}
										} catch (Exception e) {
										}
									}
								});
							}
						});
					}
				} catch (ExecutionException | InterruptedException e) {
					e.printStackTrace();
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
									progressDialog = null;
								}
							}
						});
					}
				}
			}
		}).start();
	}

	// set alertdialog
	public static void alertDialog_BirthdayHint(final Context context, String title, String message) {
		// Static and self-contained: it builds a dialog from the item_alertdialog_birthday_hint
		// layout using the given context. Its one button only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mLayoutInflater.inflate(R.layout.item_alertdialog_birthday_hint, null);
		builder.setView(v);

		TextView tv_pos_btn = (TextView) v.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
		TextView tv_msg = (TextView) v.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
		TextView tv_title = (TextView) v.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

		final AlertDialog dialog = builder.create();
		tv_title.setText(title);
		tv_msg.setText(message);
		tv_pos_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_member_barcode, null);
		if (mContext == null) {
			mContext = getContext();
		}
		if (mActivity == null) {
			mActivity = getActivity();
		}
		
		gps = new GPSTracker(mContext);
		// Its return value is ignored; the latitude and longitude below are read from the tracker
		// either way.
		gps.canGetLocation();

		LatLng ll_gps = new LatLng(gps.getLatitude(), gps.getLongitude());
		// Formatted as "latitude,longitude" and passed to the sweet-message request.
		String location = String.format("%s,%s", String.valueOf(ll_gps.latitude), String.valueOf(ll_gps.longitude));

		viewPager = (ViewPager) view.findViewById(R.id.view_pager_card);
		tv_timer = (TextView) view.findViewById(R.id.tv_member_barcode_timer);
		tv_car_no = (TextView) view.findViewById(R.id.tv_car_no);
		tv_einvoice_carrier = (TextView) view.findViewById(R.id.tv_einvoice_carrier);
		tv_hint = (TextView) view.findViewById(R.id.tv_member_card_hint);

		// 設定底線
		tv_car_no.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// setFlags replaces all paint flags with the underline flag, so anti-aliasing has to be
		// turned back on afterwards; the same applies to the carrier label.
		tv_car_no.getPaint().setAntiAlias(true);
		tv_einvoice_carrier.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_einvoice_carrier.getPaint().setAntiAlias(true);

		String sLogin_pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
		String sCard_no = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
		String sCar_no = SharePreferencesUtility.getCarNo(mContext, SharedFunctions.mCarNo);
		String sEInvoice_carrier = SharePreferencesUtility.getEInvoiceCarrier(mContext, SharedFunctions.mEInvoiceCarrier);

		// A missing or empty value shows the bare prompt text instead of a label with the value.
		if (sCar_no != null && !sCar_no.equals("")) {
			tv_car_no.setText("綁定車號：" + sCar_no);
		} else {
			tv_car_no.setText("綁定車號");
		}

		if (sEInvoice_carrier != null && !sEInvoice_carrier.equals("")) {
			tv_einvoice_carrier.setText("手機條碼載具：" + sEInvoice_carrier);
		} else {
			tv_einvoice_carrier.setText("綁定手機條碼載具");
		}
		
		// Loads the message in the background. On any exception, the hint is left empty.
		new Thread(new Runnable() {
			public void run() {
				CharSequence sweetMessage;
				try {
					// Blocks this worker thread until the request's result is ready; the result is
					// cast to CharSequence.
					sweetMessage = (CharSequence) new GetSweetMessageAsync(mContext, sCard_no, sLogin_pw, true, location).execute().get();
				} catch (Exception e) {
					e.printStackTrace();
					sweetMessage = "";
				}
				final CharSequence message = sweetMessage;
				// The activity reference is copied before the check, so a later onDestroy setting
				// mActivity to null cannot break the call that follows.
				final Activity activity = mActivity;
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (tv_hint != null) {
							tv_hint.setText(message);
						}
					}
				});
			}
		}).start();
		
		ll_phase_1 = (LinearLayout) view.findViewById(R.id.ll_phase_1);
		ll_phase_2 = (LinearLayout) view.findViewById(R.id.ll_phase_2);
		ll_phase_3 = (LinearLayout) view.findViewById(R.id.ll_phase_3);
		ll_phase_4 = (LinearLayout) view.findViewById(R.id.ll_phase_4);
		ll_phase_5 = (LinearLayout) view.findViewById(R.id.ll_phase_5);
		ll_phase_6 = (LinearLayout) view.findViewById(R.id.ll_phase_6);
		ll_with_network = (LinearLayout) view.findViewById(R.id.ll_member_barcode_with_network);
		ll_no_network = (LinearLayout) view.findViewById(R.id.ll_member_barcode_no_network);

		// 顯示生日提醒訊息
		String localBirthdayHintDate = SharePreferencesUtility.getBirthdayHintDate(mContext, SharedFunctions.mBirthdayHintDate);
		String localBirthday = SharePreferencesUtility.getMemberBirthday(mContext, SharedFunctions.mMemberBirthday);
		String currentDate = ConnectData.getCurrentDateString();

		// Both date strings are read by position: characters 0-4 as the year and 4-6 as the month.
		// The stored birthday and hint date must therefore be at least 6 and 4 characters long, or
		// substring throws.
		if (localBirthday != null && !localBirthday.equals("")) {
			if (localBirthdayHintDate != null && !localBirthdayHintDate.equals("")) {
				// 若今年尚未提醒且本月為生日月份
				if (!localBirthdayHintDate.substring(0, 4).equals(currentDate.substring(0, 4)) && localBirthday.substring(4, 6).equals(currentDate.substring(4, 6))) {
					SharePreferencesUtility.setBirthdayHintDate(mContext, SharedFunctions.mBirthdayHintDate, currentDate);
					String title = mContext.getResources().getString(R.string.text_remind);
					String message = mContext.getResources().getString(R.string.birthday_hint);
					alertDialog_BirthdayHint(mContext, title, message);
				}
			} else {
				// 若為新裝置(無birthdayhintdate)且本月為生日月份
				if (localBirthday.substring(4, 6).equals(currentDate.substring(4, 6))) {
					SharePreferencesUtility.setBirthdayHintDate(mContext, SharedFunctions.mBirthdayHintDate, currentDate);
					String title = mContext.getResources().getString(R.string.text_remind);
					String message = mContext.getResources().getString(R.string.birthday_hint);
					alertDialog_BirthdayHint(mContext, title, message);
				}
			}
		}

		/* 查看條碼 */
		Button bt_show_barcode = (Button) view.findViewById(R.id.bt_show_barcode);
		bt_show_barcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 判斷卡號是否小於14碼，不足14碼前方補0
				String cardnumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
				// %14s pads on the left with spaces, and each space then becomes '0'. For example,
				// "12345" becomes nine zeros followed by 12345. A null number from preferences
				// would throw here.
				if (cardnumber.length() < 14) {
					cardnumber = String.format("%14s", cardnumber).replace(' ', '0');
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = mLayoutInflater.inflate(R.layout.item_member_card_barcode, null);
				builder.setView(v);

				TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
				TextView tv_card_nbr = (TextView) v.findViewById(R.id.tv_card_nbr);
				ImageView iv = (ImageView) v.findViewById(R.id.iv_barcode);

				TextView tv_pos_btn = (TextView) v.findViewById(R.id.tv_pos_btn);
				final AlertDialog dialog = builder.create();
				// Not cancelable, so the barcode stays on screen until its own button is tapped.
				dialog.setCancelable(false);

				Bitmap bitmap = BarcodeUtils.buildBarcode(mContext, cardnumber);
				iv.setImageBitmap(bitmap);
				tv_title.setText(mContext.getResources().getString(R.string.text_show_barcode_2));
				tv_card_nbr.setText(cardnumber);
				tv_pos_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Background callbacks check these fields for null, so a card or hint result that arrives
		// after destruction is dropped.
		mContext = null;
		mActivity = null;
		tv_timer = null;
		tv_car_no = null;
		tv_einvoice_carrier = null;
		tv_hint = null;
		ll_phase_1 = null;
		ll_phase_2 = null;
		ll_phase_3 = null;
		ll_phase_4 = null;
		ll_phase_5 = null;
		ll_phase_6 = null;
		ll_with_network = null;
		ll_no_network = null;
		curBrightnessValue = 0;
		gps = null;
		viewPager = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mContext == null) {
			mContext = getContext();
		}
		if (mActivity == null) {
			mActivity = getActivity();
		}
		
		// 設定當前亮度
		WindowManager.LayoutParams lpa = mActivity.getWindow().getAttributes();
		lpa.screenBrightness = 1f;
		mActivity.getWindow().setAttributes(lpa);

		// 設定timer
		handler.removeCallbacksAndMessages(null);
		handler.sendEmptyMessage(1);
		// On API 33 and up the receiver is registered as not exported; on older versions it is
		// guarded by the app's permission constant. Either way it listens only for
		// GET_RETURN_RESET_TIMER_BS.
		if (!receiversRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) mContext.registerReceiver(getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER_BS"), Context.RECEIVER_NOT_EXPORTED);
		else if (!receiversRegistered) mContext.registerReceiver(getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
		receiversRegistered = true;

		// 重置logout倒數
		Intent intent = new Intent();
		intent.setAction("RESET_TIMER_BS");
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (gps != null) {
			gps.stopUsingGPS();
		}

		// 取消timer
		handler.sendEmptyMessage(2);
		// Reset together with the flag, so the next onResume registers the receiver again.
		if (mContext != null) mContext.unregisterReceiver(getReturnResetTimer);
		receiversRegistered = false;

		// 復原原亮度
		if (mActivity == null) {
			return;
		}

		// Restores the window brightness using the value saved in onViewCreated (the setting runs
		// 0-255). This is skipped if the activity reference has already been cleared.
		WindowManager.LayoutParams lpa = mActivity.getWindow().getAttributes();
		// For example, a saved value of 128 gives about 0.502. A saved value of 0 sets the window
		// to 0f.
		lpa.screenBrightness = curBrightnessValue / 255f;
		mActivity.getWindow().setAttributes(lpa);
	}

	/**
	 * Separate from the timer handler, so case 2 of the timer handler does not cancel a pending
	 * scanner launch.
	 */
	private Handler scannerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mContext == null) {
					return;
				}

				Intent intent = new Intent();
				intent.setClass(mContext, PrecautionScannerActivity.class);
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(intent, 1);
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The scanner's URL is read from a RESULT_CANCELED result. If the intent is null,
		// getStringExtra throws, and the catch turns that into an empty URL.
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			String url = "";
			try {
				url = intent.getStringExtra("QRUrl");
			} catch (Exception e) {
				url = "";
			}

			// An empty or missing URL leaves the screen as it is; otherwise the URL is passed
			// under the same "QRUrl" key to the webview fragment.
			if (url != null && !url.equals("")) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("QRUrl", url);
				changeFragment(new PrecautionWebviewFragment(), bundle);
			}
		}
	}
}
