/*
 * Shows one receipt's details from a ReceiptDetailItem passed in the fragment arguments under
 * "ReceiptItemBundle", and lets the user rate the receipt with five star buttons. onViewCreated
 * caches the context and activity and calls findViews, which looks up the views, reads the
 * arguments on a worker thread and posts back to the UI thread to fill a sectioned list, a footer
 * of points and car details, and the stored rating. A star click builds the rating string,
 * repaints the stars, clears all five click listeners and starts SendSatisficationDegreeAsync. The
 * receiver registered in onResume restores the listeners when either response action arrives, and
 * shows a dialog only for code "00".
 */
package com.dorsazo.app.PageFragmentReceiptDetail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.ReceiptDetailItem;
import com.dorsazo.app.Adapter.ReceiptDetailItemListAdapter;
import com.dorsazo.app.Adapter.ReceiptDetailItemSeparentedListAdapter;
import com.dorsazo.app.PostAsync.SendSatisficationDegreeAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReceiptDetailItemFragment extends BaseFragment
{
    /**
     * Cached in onViewCreated or onResume only while null and cleared in onDestroy; most steps
     * below return early when it is null.
     */
    private Context         mContext = null;
    private Activity        mActivity = null;
    /**
     * The five rating buttons, bound in onCreateView; setSatisficationDegree paints button n
     * selected when the rating is n or higher.
     */
    private Button			bt_sd_1 = null;
    private Button			bt_sd_2 = null;
    private Button			bt_sd_3 = null;
    private Button			bt_sd_4 = null;
    private Button			bt_sd_5 = null;
    /**
     * Written by the worker thread in findViews, empty when the item is missing, and read by
     * MyOnClickListener to build the rating string.
     */
    private String			receiptNo = null;
    /**
     * True while the fragment is between onViewCreated/onResume and onStop; the worker thread in
     * findViews does nothing once it is false and clears it after posting its UI work.
     */
    private boolean         isFragmentNotStop = true;
    /**
     * Guards onResume so the receiver is registered once per resume/stop cycle.
     */
    private boolean         receiversRegistered = false;
    
    //--------------------------------------------------------------------------
    private void findViews() {
        // Views are fetched through the activity, so they must already be in the activity's view
        // hierarchy when this runs from onViewCreated.
        if (mActivity == null) {
            return;
        }
        TextView tv_receipt_detail_item_period = (TextView) mActivity.findViewById(R.id.tv_receipt_detail_item_period);
        TextView tv_receipt_detail_item_invoice_number = (TextView) mActivity.findViewById(R.id.tv_receipt_detail_item_invoice_number);
        ListView lv_receipt_detail_item = (ListView) mActivity.findViewById(R.id.lv_receipt_detail_item);
        
        TextView tv_receipt_detail_item_einvoice_carrier_name = (TextView) mActivity.findViewById(R.id.tv_receipt_detail_item_einvoice_carrier_name);
        
		//----------------------------------------------------------------------
		if (mActivity == null) {
			return;
		}
		// The footer is inflated without a parent, so its layout params are set explicitly;
		// AbsListView.LayoutParams is the type a ListView footer needs, and the height of 800 is
		// in pixels.
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View addLayout = inflater.inflate(R.layout.item_receipt_detail_item_add_bottom_view, null);

		addLayout.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 800));
		TextView tv_receipt_detail_item_gain_point = (TextView) addLayout.findViewById(R.id.tv_receipt_detail_item_gain_point);
		TextView tv_receipt_detail_item_discount_point = (TextView) addLayout.findViewById(R.id.tv_receipt_detail_item_discount_point);
		TextView tv_receipt_detail_item_orig_total_point = (TextView) addLayout.findViewById(R.id.tv_receipt_detail_item_orig_total_point);
		TextView tv_receipt_detail_item_total_point = (TextView) addLayout.findViewById(R.id.tv_receipt_detail_item_total_point);

		LinearLayout ll_car_info = addLayout.findViewById(R.id.ll_car_info);

		TextView billing_car_no = addLayout.findViewById(R.id.tv_receipt_detail_item_car_no);
		TextView billing_car_time = addLayout.findViewById(R.id.tv_receipt_detail_item_car_enter_time);
		TextView free_hours = addLayout.findViewById(R.id.tv_receipt_detail_item_free_hours);
		TextView cobrand_free_hours = addLayout.findViewById(R.id.tv_receipt_detail_item_cobrand_free_hours);
		//----------------------------------------------------------------------
		//----------------------------------------------------------------------
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isFragmentNotStop) {
					return;
				}
				//------------------------------------------------------
				Bundle bundle = null;
				ReceiptDetailItem itemObject = null;

				// With no arguments the thread returns without posting, so the list, footer and
				// stars keep their layout defaults.
				if (getArguments() == null) {
					return;
				}
				bundle = getArguments();
				itemObject = (ReceiptDetailItem)bundle.getSerializable("ReceiptItemBundle");

				// Each value falls back when the item is missing: strings become "", the lists
				// become null, and the two free-time values become "0".
				String invoiceNo = itemObject != null ? itemObject.getT554209() : "";
				String datetimeDate = itemObject != null ? itemObject.getT554202() : "";
				String datetimeTime = itemObject != null ? itemObject.getT554203() : "";
				final String satisficationDegree = itemObject != null ? itemObject.getT554226() : "";
				final ArrayList<String> pointInfoArrayList = itemObject != null ? itemObject.getT554218() : null;
				final ArrayList<String> buyInfoArrayList = itemObject != null ? itemObject.getT554212() : null;
				final ArrayList<String> consumeTypeDataArrayList = itemObject != null ? itemObject.getT554211() : null;
				final String consumeType = itemObject != null ? itemObject.getT554210() : "";
				receiptNo = itemObject != null ? itemObject.getT5542() : "";
				String carrier_no = itemObject != null ? itemObject.getT554224() : "";
				String carrier_name = itemObject != null ? itemObject.getT554223() : "";


				String car_no = itemObject != null ? itemObject.getT554241() : "";
				String enter_time = itemObject != null ? itemObject.getT554242() : "";
				String charge_free = itemObject != null ? itemObject.getT554243() : "0";
				String cobrand_free = itemObject != null ? itemObject.getT554244() : "0";
				//------------------------------------------------------
				if (mActivity == null) {
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs before the mContext checks, so the stars are painted even when the
						// rest of the update stops early.
						setSatisficationDegree(satisficationDegree);
						Map<String, String> pointInfoMap = null;
						List<Map<String, String>> buyInfoContentList = null;
						List<Map<String, String>> consumeTypeContentList = null;
						//------------------------------------------
						if (mContext == null) {
							return;
						}
						// A null point list is replaced with an empty one before parsing; the buy
						// and consume lists are passed as they are.
						pointInfoMap = StringParser.getPointInfoMapArrayList(pointInfoArrayList != null ? pointInfoArrayList : new ArrayList<String>());
						//------------------------------------------
						if (mContext == null) {
							return;
						}
						buyInfoContentList = StringParser.getBuyInfoContentList(mContext, buyInfoArrayList);
						//------------------------------------------
						if (mContext == null) {
							return;
						}
						consumeTypeContentList = StringParser.getConsumeTypeContentList(mContext, consumeTypeDataArrayList, consumeType);
						//------------------------------------------
						String gain_point = pointInfoMap.get("gain_point");
						String discount_point = pointInfoMap.get("discount_point");
						String total_point = pointInfoMap.get("total_point");
						String sectionTitle = StringParser.getDateTime(datetimeDate, datetimeTime);
						//------------------------------------------
						if (mContext == null) {
							return;
						}
						// The sectioned adapter takes sectionTitle as its header; section "1"
						// holds buy info and section "2" holds consume-type rows, in that order.
						ReceiptDetailItemSeparentedListAdapter adapter = new ReceiptDetailItemSeparentedListAdapter(mContext, sectionTitle);
						//------------------------------------------
						if (mContext == null) {
							return;
						}
						adapter.addSection("1", new ReceiptDetailItemListAdapter(mContext, buyInfoContentList));
						//------------------------------------------
						if (mContext == null) {
							return;
						}
						adapter.addSection("2", new ReceiptDetailItemListAdapter(mContext, consumeTypeContentList));
						//------------------------------------------
						lv_receipt_detail_item.setAdapter(adapter);
						// Passing false makes the footer not selectable, so taps on the points
						// area do not act as list item clicks.
						lv_receipt_detail_item.addFooterView(addLayout, null, false);
						//------------------------------------------
						if (mContext == null) {
							return;
						}
						tv_receipt_detail_item_period.setText(StringParser.getCurrentPeriod(datetimeDate));
						tv_receipt_detail_item_invoice_number.setText(invoiceNo);

						// The carrier line reads "name(number)" only when a name is present;
						// otherwise it is blanked.
						if(carrier_name != null && !carrier_name.equals("")) {
							tv_receipt_detail_item_einvoice_carrier_name.setText(carrier_name + "(" + carrier_no + ")");
						}else{
							tv_receipt_detail_item_einvoice_carrier_name.setText("");
						}

						tv_receipt_detail_item_gain_point.setText(StringParser.getFormatPoint(mContext, gain_point));
						tv_receipt_detail_item_discount_point.setText(StringParser.getFormatPoint(mContext, discount_point));
						// Rebuilds the total before this receipt, for example total 120, gain 30
						// and discount 10 give 120 - 30 + 10 = 100.
						int origPoint = Integer.valueOf(total_point)-Integer.valueOf(gain_point)+Integer.valueOf(discount_point);
						tv_receipt_detail_item_orig_total_point.setText(StringParser.getFormatPoint(mContext, String.valueOf(origPoint)));
						tv_receipt_detail_item_total_point.setText(StringParser.getFormatPoint(mContext, total_point));

						// enter time may come as yyyyMMddHHmmss, yyMMddHHmm or yyyyMMdd
						String enterTimeText = enter_time;
						// A 14-character value is split into an 8-character date and a 6-character
						// time; a 10-character value gets "20" before its 6-character date and
						// "00" after its 4-character time; an 8-character value gets time
						// "000000"; any other length is shown unchanged.
						if (enter_time.length() == 14) {
							enterTimeText = StringParser.getDateTime(enter_time.substring(0, 8), enter_time.substring(8, 14));
						}else if(enter_time.length() == 10) {
							enterTimeText = StringParser.getDateTime("20" + enter_time.substring(0, 6), enter_time.substring(6, 10) + "00");
						}else if(enter_time.length() == 8) {
							enterTimeText = StringParser.getDateTime(enter_time.substring(0, 8), "000000");
						}

						// Both stay 0 when the source is empty or fails to parse, because the
						// catch blocks below swallow the error.
						double freehour = 0f;
						double cobrand_freehour = 0f;

						try {
							if (charge_free != null && !charge_free.equals("")) {
								// Divides the raw value by 60, for example "90" gives 1.5.
								freehour = Double.valueOf(charge_free) / 60f;
							}
						}catch (Exception e){

						}

						try {
							if (cobrand_free != null && !cobrand_free.equals("")) {
								cobrand_freehour = Double.valueOf(cobrand_free) / 60f;
							}
						}catch (Exception e){

						}

						// INVISIBLE rather than GONE keeps the car block's space in the footer
						// when there is no car number.
						if(car_no == null || car_no.equals("")){
							ll_car_info.setVisibility(View.INVISIBLE);
						}else{
							ll_car_info.setVisibility(View.VISIBLE);
							billing_car_no.setText(car_no);
							billing_car_time.setText(enterTimeText);

							// The "#.#" pattern keeps at most one decimal and drops a trailing
							// zero, so 1.5 shows "1.5", 1.0 shows "1" and 100/60 shows "1.7".
							DecimalFormat format = new DecimalFormat("#.#");
							free_hours.setText(format.format(freehour));
							cobrand_free_hours.setText(format.format(cobrand_freehour));
						}

					}
				});
				// Cleared right after posting, not after the posted runnable finishes, so a later
				// call of this thread's body would return at once.
				isFragmentNotStop = false;
			}
		});
		thread.start();
		//----------------------------------------------------------------------
		//----------------------------------------------------------------------
    }
	//-----------------------------------------------------------------------------------------------------------
    private void setSatisficationDegree(String satisficationDegreeString) {
        // Null or empty leaves the stars as they are; only non-empty input resets them.
        if (satisficationDegreeString == null || satisficationDegreeString.equals("")) {
            return;
        }
        // All five are reset first so a lower rating clears stars lit by an earlier higher one.
        bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_unselected);
        bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_unselected);
        bt_sd_3.setBackgroundResource(R.drawable.icon_favorite_unselected);
        bt_sd_4.setBackgroundResource(R.drawable.icon_favorite_unselected);
        bt_sd_5.setBackgroundResource(R.drawable.icon_favorite_unselected);
        // "k" lights stars 1 through k, for example "3" lights the first three; a value outside
        // "1" to "5" leaves all five unselected.
        switch (satisficationDegreeString) {
            case "1":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
            case "2":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
            case "3":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_3.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
            case "4":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_3.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_4.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
            case "5":
                bt_sd_1.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_2.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_3.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_4.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                bt_sd_5.setBackgroundResource(R.drawable.icon_favorite_selected_pink);
                break;
        }
    }
	//-----------------------------------------------------------------------------------------------------------
    public class MyOnClickListener implements View.OnClickListener
    {
		/**
		 * Holds the last rating string built by this listener instance; each button gets its own
		 * instance.
		 */
		public String satisficationDegreeText = "";

		/**
		 * The private constructor limits creation to the enclosing fragment, which makes a new
		 * instance every time it binds the buttons.
		 */
		private MyOnClickListener() {}

		@Override
		public void onClick(View view) {
			//----------------------------------------------------------------------------------------------
			bt_sd_1.setOnClickListener(null);
			// With the line before, all five listeners are removed so no second rating can start
			// until mApiResponseCodeSuccess sets new listeners.
			bt_sd_2.setOnClickListener(null);
			bt_sd_3.setOnClickListener(null);
			bt_sd_4.setOnClickListener(null);
			bt_sd_5.setOnClickListener(null);
			//----------------------------------------------------------------------------------------------
			switch(view.getId()) {
			case R.id.bt_receipt_detail_item_sd_1:
				satisficationDegreeText = StringParser.setSatisficationDegreeString(receiptNo, "1");
				setSatisficationDegree("1");
                // The stars are already repainted before this check, so a null context skips only
                // the network request.
                if (mContext == null) {
                    return;
                }
				new SendSatisficationDegreeAsync(mContext, satisficationDegreeText).execute();
                break;
			case R.id.bt_receipt_detail_item_sd_2:
				satisficationDegreeText = StringParser.setSatisficationDegreeString(receiptNo, "2");
				setSatisficationDegree("2");
                if (mContext == null) {
                    return;
                }
				new SendSatisficationDegreeAsync(mContext, satisficationDegreeText).execute();
                break;
			case R.id.bt_receipt_detail_item_sd_3:
				satisficationDegreeText = StringParser.setSatisficationDegreeString(receiptNo, "3");
				setSatisficationDegree("3");
                if (mContext == null) {
                    return;
                }
				new SendSatisficationDegreeAsync(mContext, satisficationDegreeText).execute();
                break;
			case R.id.bt_receipt_detail_item_sd_4:
				satisficationDegreeText = StringParser.setSatisficationDegreeString(receiptNo, "4");
				setSatisficationDegree("4");
                if (mContext == null) {
                    return;
                }
				new SendSatisficationDegreeAsync(mContext, satisficationDegreeText).execute();
                break;
			case R.id.bt_receipt_detail_item_sd_5:
				satisficationDegreeText = StringParser.setSatisficationDegreeString(receiptNo, "5");
				setSatisficationDegree("5");
                if (mContext == null) {
                    return;
                }
				new SendSatisficationDegreeAsync(mContext, satisficationDegreeText).execute();
                break;
			}
		}
    }
	//-----------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's own layout params from the XML are not applied
        // against a container.
        View view = inflater.inflate(R.layout.fragment_receipt_detail_item, null);
        //----------------------------------------------
        bt_sd_1 = (Button) view.findViewById(R.id.bt_receipt_detail_item_sd_1);
        bt_sd_2 = (Button) view.findViewById(R.id.bt_receipt_detail_item_sd_2);
        bt_sd_3 = (Button) view.findViewById(R.id.bt_receipt_detail_item_sd_3);
        bt_sd_4 = (Button) view.findViewById(R.id.bt_receipt_detail_item_sd_4);
        bt_sd_5 = (Button) view.findViewById(R.id.bt_receipt_detail_item_sd_5);
        //----------------------------------------------
        bt_sd_1.setOnClickListener(new MyOnClickListener());
        bt_sd_2.setOnClickListener(new MyOnClickListener());
        bt_sd_3.setOnClickListener(new MyOnClickListener());
        bt_sd_4.setOnClickListener(new MyOnClickListener());
        bt_sd_5.setOnClickListener(new MyOnClickListener());
        return view;
    }
	//-----------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Dropping the view and context references lets the fragment's views and activity be
        // collected while any async work still refers to the fragment.
        super.onDestroy();
        //-------------------------------------------------
        receiptNo = null;
        bt_sd_1 = null;
        bt_sd_2 = null;
        bt_sd_3 = null;
        bt_sd_4 = null;
        bt_sd_5 = null;
        mContext = null;
        mActivity = null;
        //-------------------------------------------------
    }
	//-----------------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // Both references are reloaded here as well as in onViewCreated because onDestroy may have
        // cleared them.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Re-enables the worker in findViews, though that thread only starts from onViewCreated.
        isFragmentNotStop = true;
        // Skips registration when the receiver is already registered, since registering it twice
        // is not paired with a single unregister.
        if (receiversRegistered) {
            return;
        }
        // The receiver is registered once on resume and unregistered in onStop, so the two calls
        // must stay paired. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        // A failed rating comes as API_RESPONSE_CODE_FAILED and gives the buttons back too.
        IntentFilter filter = new IntentFilter("API_RESPONSE_CODE_SUCCESS");
        filter.addAction("API_RESPONSE_CODE_FAILED");
        // Android 13 and later take an explicit not-exported flag; older versions rely on a sender
        // permission so only senders holding BroadcastMSG.NOT_EXPORTED_PERMISSION reach this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mApiResponseCodeSuccess, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            mContext.registerReceiver(mApiResponseCodeSuccess, filter, BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
        receiversRegistered = true;
    }
	//-----------------------------------------------------------------------------------------------------------
	@Override
	public void onStop() {
		super.onStop();
        // Stops a worker thread that has not yet posted its UI work.
        isFragmentNotStop = false;
		// Uses mContext, so onStop depends on onResume having set it.
		if (mApiResponseCodeSuccess != null) {
            mContext.unregisterReceiver(mApiResponseCodeSuccess);
        }
        // Reset so the next onResume registers again.
        receiversRegistered = false;
	}
	//-----------------------------------------------------------------------------------------------------------
    private BroadcastReceiver mApiResponseCodeSuccess = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            // The code is read from the "ApiResponseCode" extra; the action itself is not checked,
            // so success and failure broadcasts are handled the same way here.
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            // Listeners are restored before the code is examined, so the buttons work again
            // whatever the response, including a missing code.
            bt_sd_1.setOnClickListener(new MyOnClickListener());
            bt_sd_2.setOnClickListener(new MyOnClickListener());
            bt_sd_3.setOnClickListener(new MyOnClickListener());
            bt_sd_4.setOnClickListener(new MyOnClickListener());
            bt_sd_5.setOnClickListener(new MyOnClickListener());
            //-----------------------------------------------------------------
            if (apiResponseCode != null && !apiResponseCode.equals("") ) {
                if (apiResponseCode.equals("00")) {
                    String tv_alertdialog_customview_havetitle_pos_btn_text = context.getResources().getString(R.string.text_complete);
                    String tv_alertdialog_customview_havetitle_msg1_text = context.getResources().getString(R.string.satisfication_degree_msg);

                    // The dialog is built from the receiver's context and a custom layout whose
                    // title, message and button text are set below.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.item_alertdialog_customvitw_havetitle, null);
                    builder.setView(layout);
                    TextView tv_alertdialog_customview_havetitle_pos_btn = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                    TextView tv_alertdialog_customview_havetitle_msg1 = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                    TextView tv_alertdialog_customview_havetitle_title = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
                    // Created before the button listener is set so the listener can capture it to
                    // dismiss it.
                    final AlertDialog alertDialog = builder.create();

                    // The button shows the text_complete string and the body shows the
                    // satisfaction message.
                    tv_alertdialog_customview_havetitle_title.setText(R.string.text_remind);
                    tv_alertdialog_customview_havetitle_pos_btn.setText(tv_alertdialog_customview_havetitle_pos_btn_text);
                    tv_alertdialog_customview_havetitle_msg1.setText(tv_alertdialog_customview_havetitle_msg1_text);
                    tv_alertdialog_customview_havetitle_pos_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    // Not cancelable, so the dialog closes only through its own button.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            }
        }
    };
	//-----------------------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Context and activity are cached here before findViews, which returns at once when
        // mActivity is null.
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Records this page's name through ViewControl using the page_receipt_detail string.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_receipt_detail));
        isFragmentNotStop = true;
        // Runs after the flag is set to true, otherwise the worker thread in findViews would
        // return without filling the views.
        findViews();
    }
}
