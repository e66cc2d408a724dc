/*
 * Shows shopping points for a chosen month: a point total, a text for the earliest expiry and a
 * sectioned list of transactions. onViewCreated checks connectivity, shows a loading dialog and
 * calls initListData, which sets the month label and starts loadListData; the month buttons shift
 * the month and reload. Each load runs on a new thread that blocks on CheckShoppingPointAsync,
 * builds the adapters and posts view updates to the UI thread, while the handler switches between
 * the has-data and no-data modes. The loadGeneration counter is shared by all these paths so that
 * only the latest load may change the views.
 */
package com.dorsazo.app.PageFragmentCheckPoint;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.ShoppingPointSeparatedListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ShoppingPointData;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.PostAsync.CheckShoppingPointAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

@SuppressLint("HandlerLeak")
public class CheckPointFragment extends BaseFragment {

	private Context mContext;
	private Activity mActivity;
	/**
	 * Created in onViewCreated, then dismissed and nulled by whichever load path finishes or by
	 * onStop; every one of these paths null-checks it first.
	 */
	private ProgressDialog progressDialog;

	private LinearLayout ll_have_info;
	private TextView tv_deadline;
	private TextView tv_none_info;
	private TextView tv_point;

	private TextView tv_choose_month;

	/**
	 * Label of the chosen month as shown in tv_choose_month; the month buttons shift it and derive
	 * the request month from it.
	 */
	private String theChosenMonth = "";

	/**
	 * Raised once per load. Posted runnables and handler messages carry the value they started
	 * with and are dropped once it has moved on. Example: loads 1 and 2 overlap, and load 1's late
	 * message has arg1 1 while loadGeneration is 2, so it is ignored.
	 */
	private int loadGeneration = 0;

	private ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_check_point, null);

		mListView = (ListView) view.findViewById(R.id.lv_check_point_separented);

		tv_point = (TextView) view.findViewById(R.id.tv_check_point_valid_point);
		tv_deadline = (TextView) view.findViewById(R.id.tv_check_point_point_dead_line);

		ll_have_info = (LinearLayout) view.findViewById(R.id.ll_check_point_have_info);
		tv_none_info = (TextView) view.findViewById(R.id.tv_check_point_none_info);

		tv_choose_month = (TextView) view.findViewById(R.id.tv_check_point_choose_month);

		LinearLayout bt_forward = (LinearLayout) view.findViewById(R.id.bt_check_point_forward_month);
		LinearLayout bt_backward = (LinearLayout) view.findViewById(R.id.bt_check_point_backward_month);

		// One listener class serves all four clickable views by switching on the view id.
		bt_forward.setOnClickListener(new MyOnClickListener());
		bt_backward.setOnClickListener(new MyOnClickListener());

		Button bt_use_now = (Button) view.findViewById(R.id.bt_use_point_now);

		bt_use_now.setOnClickListener(new MyOnClickListener());

		tv_point.setOnClickListener(new MyOnClickListener());

		return view;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// The views and context are nulled, so a load thread still running finds them null and
		// returns early or skips its UI updates.
		ll_have_info = null;
		tv_deadline = null;
		tv_none_info = null;
		tv_point = null;
		mListView = null;
		mContext = null;
		mActivity = null;
		theChosenMonth = null;
		progressDialog = null;

	}

	@Override
	public void onResume() {

		super.onResume();

		if (mContext == null) {
			mContext = this.getContext();
		}

		if (mActivity == null) {
			mActivity = this.getActivity();
		}

	}

	@Override
	public void onStop() {

		super.onStop();

		// Closes the loading dialog when the page leaves the screen; a load that finishes later
		// finds null and skips the dismissal.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		if (mContext == null) {
			mContext = this.getContext();
		}

		if (mActivity == null) {
			mActivity = this.getActivity();
		}

		if (ll_have_info.getVisibility() != View.VISIBLE) {
			ll_have_info.setVisibility(View.VISIBLE);
		}

		if (tv_none_info.getVisibility() != View.GONE) {
			tv_none_info.setVisibility(View.GONE);
		}

		// 網路未開啟
		if (!CheckUtils.checkInternetConnection(mContext)) {
			// get network failure
			(new AlertDialog.Builder(mContext))
					.setMessage(R.string.dialog_not_connect_network_msg)
					.setPositiveButton(R.string.text_understand,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Leaves this page through the shared fragment manager.
									GlobalData.fm.popBackStack();
								}
							}).setCancelable(false).show();

			// Returning here skips the loading dialog and initListData, so no request is made
			// while offline.
			return;
		} else {
			// The context is cast to Activity to check isFinishing before showing a dialog; the
			// dialog is created only while the field is null.
			if (progressDialog == null && !((Activity) mContext).isFinishing()) {
				progressDialog = ViewControl.setLoadingDialog(
						mContext);
			}
		}

		initListData();

	}

	private void initListData() {

		// Passes DO_NOTHING, whereas the buttons pass forward or backward periods; the result is
		// shown and then converted into the month string sent with the request.
		theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());

		// ----------------------

		if (tv_choose_month == null) {
			return;
		}

		tv_choose_month.setText(theChosenMonth);

		// -----

		String month = StringParser.getPureCurrentMonth(theChosenMonth);
		month = StringParser.transferMonthROCToDC(month);

		loadListData(month);

	}

	private void loadListData(final String month) {

		// Each call starts a new thread. Taps on the month buttons can overlap; only the results of
		// the latest call reach the list.
		final int generation = ++loadGeneration;
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					// The thread may start after onDestroy; a null context means there is nothing
					// to load.
					if (mContext == null) {
						return;
					}

					String card_pass_word = SharePreferencesUtility
							.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
					String card_number = SharePreferencesUtility
							.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

					CheckShoppingPointAsync checkShoppingPointAsync = new CheckShoppingPointAsync(mContext, card_number, card_pass_word, month);

					// --- 取得紅利點數明細
					ArrayList<Object> shoppingPointDatas = (ArrayList) checkShoppingPointAsync.execute().get();
					// A null or empty result counts as no data: message 1 switches to the no-data
					// text and the dialog closes.
					if (shoppingPointDatas == null || shoppingPointDatas.size() <= 0) {
						handler.obtainMessage(1, generation, 0).sendToTarget(); // 沒有資料，切換成無資料模式顯示
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						return;
					}

					// --- 資料分類 ( 上排資訊 )
					ArrayList ShoppingPointArray = ShoppingPointData
							.getShoppingPointArray(shoppingPointDatas);
					ArrayList headerArray = ShoppingPointData
							.getHeaderArray(shoppingPointDatas);
					Map pointMap = ShoppingPointData
							.getPointMap(shoppingPointDatas);

					// --- 取得兩張紅利點於同一天到期會顯示的字串( 紅利點總覽時 )

					// 取出所有紅利點的失效日
					ArrayList<Map<String, String>> point_array = ShoppingPointData
							.getPointMapArray(shoppingPointDatas);

					// Example: T553205 values 30, 20 and 20 with T553204 values 5, 7 and 4 give
					// the earliest value 20 and a sum of 11. Both are parsed with Integer.valueOf,
					// so a non-numeric entry throws and ends in the generic catch.
					String collection_text = "";
					if (point_array.size() > 0) {
						// 找出最早的失效日
						String temp = point_array.get(0).get("T553205");
						for (int i = 0; i < point_array.size(); i++) {
							Map<String, String> temp_map = point_array.get(i);
							// Strict less-than keeps the first of several equal minimum values.
							if (Integer.valueOf(temp_map.get("T553205")) < Integer.valueOf(temp)) {
								temp = temp_map.get("T553205");
							}
						}

						int deadline_sum_point = 0;
						for (int i = 0; i < point_array.size(); i++) {
							Map<String, String> temp_map = point_array.get(i);
							// Sums the points of every entry that shares the earliest value, so
							// entries with the same date appear as one total.
							if (Integer.valueOf(temp_map.get("T553205")).equals(Integer.valueOf(temp))) {
								deadline_sum_point += Integer.valueOf(temp_map.get("T553204"));
							}
						}

						collection_text = StringParser.getDateFormat(temp) + " 即將到期 " + deadline_sum_point + " 點";
					} else {
						collection_text = "無到期日";
					}

					final String temp_collection_text = collection_text;

					// --- 列表資料顯示

					// 模組化的紅利點資料轉換
					final ShoppingPointSeparatedListAdapter listAdapter = new ShoppingPointSeparatedListAdapter(mContext);

					// 每個 key 代表放上每個 section 底下顯示的資訊
					String[] from = { "trans_date", "counter_name", "amount", "gain_point", "discount_point" };
					// The arrays pair up by position: each key in from is written into the view id
					// at the same index in to.
					final int[] to = { R.id.tv_shopping_point_trans_date, R.id.tv_shopping_point_shop_name,
							R.id.tv_shopping_point_invoice_amount, R.id.tv_shopping_point_gain_point, R.id.tv_shopping_point_discount_point };

					if (headerArray.size() > 0) {
						// Repeated entries are removed by equals, keeping the order in which they
						// first appear, before each entry's info list is flattened into rows.
						ArrayList distinctArray = GetDistinctAarray(ShoppingPointArray); // 不重複的 ArrayList

						List<Map<String, String>> subData;
						subData = new ArrayList<Map<String, String>>();

						for (int i = 0; i < distinctArray.size(); i++) {
							Map<Object, Object> temp_map1 = (Map<Object, Object>) distinctArray.get(i);
							ArrayList array1 = (ArrayList) temp_map1.get("info");

							for (int j = 0; j < array1.size(); j++) {
								Map<String, String> temp_map2 = new HashMap<>();

								String trans_date = (String) ((Map) array1.get(j)).get("T556702"); // 交易日期
								trans_date = StringParser.getDateFormatOnlyMMDD(trans_date);

								String counter_name = (String) ((Map) array1.get(j)).get("T556705"); // 專櫃名稱
								String amount = (String) ((Map) array1.get(j)).get("T556701"); // 實際發票金額
								String gain_point = (String) ((Map) array1.get(j)).get("T556708"); // 紅利點獲得點數
								String discount_point = (String) ((Map) array1.get(j)).get("T556707"); // 紅利點折抵點數

								amount = StringParser.getThousandCount(amount);
								gain_point = "+" + StringParser.getThousandCount(gain_point);
								// A discount of 000 becomes 0 and is shown without a sign. Any
								// other value gets a minus in front of getThousandCount's output;
								// for example 000 shows 0, while 150 shows a minus before its
								// formatted value.
								if (discount_point.equals("000")) {
									discount_point = "0";
								}

								if (!discount_point.equals("0")) {
									discount_point = "-" + StringParser.getThousandCount(discount_point);
								}

								temp_map2.put("trans_date", trans_date);
								temp_map2.put("counter_name", counter_name);
								temp_map2.put("amount", amount);
								temp_map2.put("gain_point", gain_point);
								temp_map2.put("discount_point", discount_point);

								subData.add(temp_map2);
							}
						}

						// Only the first header entry names the section, so rows from every
						// distinct entry go under that one heading.
						String key = StringParser.rebuildDateString(mContext, (String) headerArray.get(0), false);

						// 最後再轉換為真正的 adapter [ header 日期, 包含資訊項目的 List Map, xml 檔, key 陣列, xml 控制代碼陣列 ]
						SimpleAdapter simple_adapter1 = new SimpleAdapter(mContext, subData, R.layout.item_shopping_point_content, from, to);

						listAdapter.addSection(key, simple_adapter1);

						// Without an activity nothing can be posted to the UI thread; returning
						// here also skips the point text update.
						if (mActivity == null) {
							return;
						}

						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Checked again on the UI thread, because a newer load or
								// onDestroy may have happened since the adapter was built.
								if (mListView == null || generation != loadGeneration) {
									return;
								}
								mListView.setAdapter(listAdapter);
								handler.obtainMessage(2, generation, 0).sendToTarget(); // 切換成有資料模式顯示 listView
							}
						});

					} else if (headerArray.size() == 0) {
						handler.obtainMessage(1, generation, 0).sendToTarget(); // 沒有 header 資料，切換成無資料模式顯示
					}

					// The number shown comes from GlobalData.checkPoint rather than from pointMap;
					// pointMap only decides whether the update runs.
					if (pointMap.size() > 0) {
						if (mActivity == null) {
							return;
						}

						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (tv_deadline != null && tv_point != null && generation == loadGeneration) {
									tv_deadline.setText(temp_collection_text);
									tv_point.setText(Integer.toString(GlobalData.checkPoint) + " 點");
								}
							}
						});
					}

					// Reached after the UI updates are posted, not after they run, whether or not
					// a section was built.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

				} catch (InterruptedException | ExecutionException e) {
					// A failure of the blocking get is logged and the dialog closed; the display
					// mode is left as it was.
					e.printStackTrace();
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
					// Logs, switches to no-data mode so an earlier month's list is not left showing,
					// and closes the dialog.
					e.printStackTrace();
					handler.obtainMessage(1, generation, 0).sendToTarget();
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

			}
		}).start();

	}

	/**
	 * Returns a new list with repeats removed by equals, keeping first occurrences in order; an
	 * empty input gives an empty list. Each contains call scans the result, so the cost grows with
	 * the square of the size.
	 */
	public ArrayList GetDistinctAarray(ArrayList AArray) {
		ArrayList distinctArray = new ArrayList();

		for (int i = 0; i < AArray.size(); i++) {
			if (!distinctArray.contains(AArray.get(i))) {
				distinctArray.add(AArray.get(i));
			}
		}

		return distinctArray;
	}

	// 按鈕 OnClick 監聽器
	public class MyOnClickListener implements Button.OnClickListener {

		/**
		 * Private, so only this fragment creates the listeners.
		 */
		private MyOnClickListener() {
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				// Tapping the point total opens the detail page.
				case R.id.tv_check_point_valid_point:
					changeFragment(new CheckPointDetailFragment(), null);
					break;

				case R.id.bt_check_point_forward_month:
					// Shifts the chosen month one period forward and reloads; if the label view is
					// gone, the month still changes but nothing is loaded.
					theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());

					if (tv_choose_month == null) {
						return;
					}
					tv_choose_month.setText(theChosenMonth);

					String month = StringParser.getPureCurrentMonth(theChosenMonth);
					month = StringParser.transferMonthROCToDC(month);
					loadListData(month);

					break;

				case R.id.bt_check_point_backward_month:
					// Shifts the chosen month one period backward, with the same label check as
					// the forward case.
					theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

					if (tv_choose_month == null) {
						return;
					}
					tv_choose_month.setText(theChosenMonth);

					String month1 = StringParser.getPureCurrentMonth(theChosenMonth);
					month1 = StringParser.transferMonthROCToDC(month1);
					loadListData(month1);

					break;

				case R.id.bt_use_point_now:
					// 移動到折價券頁面
					changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
					break;

				default:
					break;

			}

		}

	}

	// 處理讀取資料後要執行的動作( 有無資料的顯示模式 )
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Drops messages from loads that a newer one has replaced; arg1 carries the generation
			// the sender started with.
			if (msg.arg1 != loadGeneration) {
				return;
			}
			switch (msg.what) {
				case 1:
					if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE) {
						ll_have_info.setVisibility(View.GONE); // 有資料模式改為不顯示
					}

					if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE) {
						tv_none_info.setVisibility(View.VISIBLE); // 無資料模式改為顯示
					}
					break;
				case 2:
					if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE) {
						tv_none_info.setVisibility(View.GONE); // 無資料模式改為不顯示
					}

					if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE) {
						ll_have_info.setVisibility(View.VISIBLE); // 有資料模式改為顯示
					}
					break;
				default:
					break;
			}
		}
	};

}
