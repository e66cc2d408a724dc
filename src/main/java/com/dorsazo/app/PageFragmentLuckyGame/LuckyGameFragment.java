/*
 * Shows the lucky-game web page above two buttons: a free play and a replay paid with points. When
 * the view is created and the device is online, checkSharePrefData runs on a worker thread and
 * waits in turn for app data, the game list and, on a new day, a member login. Along the way it
 * loads the page on the UI thread and wires each button to open a game, confirm the point cost or
 * show a refusal message. The worker and the UI share the view, context and activity fields;
 * onDestroy clears them, so the worker checks them for null before using them.
 */
package com.dorsazo.app.PageFragmentLuckyGame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.TimeParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.GameItem;
import com.dorsazo.app.InfoItem.LuckyGameItem;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.PostAsync.GetGameDataAsync;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class LuckyGameFragment extends BaseFragment {
	private WebView webView;
	private Button bt_play_free, bt_play_use_point;
	/**
	 * Set true by onViewCreated and onResume, false by onStop. The worker reads it only once, when
	 * it starts, so a stop partway through a run does not end that run.
	 */
	private boolean isFragmentNotStop = true;
	private Context mContext;
	/**
	 * Created at most once per fragment, and only if it is not already set; the worker dismisses
	 * it on success and in both catch blocks.
	 */
	private ProgressDialog progressDialog;
	private Activity mActivity;
	// The games of 279200, filled by checkSharePrefData.
	private ArrayList<GameItem> gameItemList;

    /**
     * Back-key presses in the web view arrive as message 1, and the web view goes back one page;
     * other messages are ignored.
     */
    private Handler handler = new Handler(){

        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:{
                    // The web view is null once onDestroy has run.
                    if (webView == null) { return; }
                    webView.goBack();
                    break;
                }

                default:{
                    break;
                }
            }
        }
    };

	/**
	 * Fills the page and sets up the buttons; it needs mContext to be an Activity because of the
	 * cast below. Each step blocks on a task's get(), so the order holds: the page URL, then the
	 * game list that openGame reads, then the date check that decides which listeners the buttons
	 * get.
	 */
	private void checkSharePrefData() {
		if (progressDialog == null) {
			if(!((Activity) mContext).isFinishing()){
				progressDialog = ViewControl.setLoadingDialog(mContext);
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isFragmentNotStop) {
					try {
						// 讀取遊戲頁面
						if (AppData.app04 == null || AppData.app04.equals("")) {
							if (mContext == null) { return; }
							GetAppDataAsync getAppData = new GetAppDataAsync(mContext, false);
							// get() waits here on the worker for the task's result. Only "00"
							// loads the page; any other result, or null, leaves the web view empty
							// and the run carries on.
							String checkAppData_result = (String) getAppData.execute().get();
							if (checkAppData_result != null
									&& checkAppData_result.equals("00")) {
								if (mActivity == null) { return; }
								// The web view may only be touched on the UI thread, so the load
								// is posted there.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (webView != null) {
												webView.loadUrl(AppData.app04);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else {
							if (mActivity == null) { return; }
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (webView != null) {
											webView.loadUrl(AppData.app04);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}

						// 讀取遊戲列表
						if (mContext == null) { return; }
						String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
						String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
						// The list is kept in the field so that a later tap on the free button can
						// pick a game from it.
						gameItemList = new GetGameDataAsync(mContext, cardNumber, loginPw).execute().get();

						// 檢測是否有免費遊玩資格
						if (mContext == null) { return; }
						int startDate = LuckyGameItem.getStartDate();
						int endDate = LuckyGameItem.getEndDate();
						int lastPlayedTimeOfDate = SharePreferencesUtility.getLastPlayedTime(mContext, SharedFunctions.mLastPlayedTime);
						// The game pages store the current date as the last-played value.
						int todayDate = Integer.valueOf(CalendarData.getCurrentDate());

						// On the first run of a day the app data and member login are refreshed
						// before the buttons are set. When the stored date already equals today,
						// both calls are skipped. The return values of both tasks are not read
						// here.
						if (lastPlayedTimeOfDate != todayDate) {
							if (mContext == null) { return; }
							String memberSqlId = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
							String memberPass = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

							GetAppDataAsync getAppData = new GetAppDataAsync(mContext, false);
							getAppData.execute().get();

							// 檢測是否有使用點數再玩一次的資格
							MemberLoginAsync memLoginAsync = new MemberLoginAsync(mContext, memberSqlId, memberPass, "");
							memLoginAsync.execute().get();

							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The label and visibility of the point button depend on
									// AppData.app45, so they are set after the refresh above.
									showPlayUsePointButton();
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
								}
							});

							// Unlike the same-day branch, this one has no case for dates outside
							// the period, so no new free-play listener is set there.
							if (TimeParser.isTodayInDuration(startDate, endDate, todayDate)) {
								// Free plays left for today. For example, a total of 3 and 1
								// already played gives 2, so a tap opens a game; 3 and 3 gives 0,
								// so a tap shows the over-count message.
								int playCount = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();
								if (bt_play_free == null) { return; }
								if (playCount > 0) {
									bt_play_free.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openGame();
										}
									});
								} else {
									bt_play_free.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (mActivity == null) { return; }
											mActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													String message = mContext.getString(R.string.text_response_over_play_today_count);
													String btn_text = mContext.getString(R.string.text_sure);
													AlertDialogUtils.alertDialogNotCustomView(mContext, "", message, btn_text);
												}
											});
										}
									});
								}
							}
						} else {
							if (mActivity == null) { return; }
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showPlayUsePointButton();
								}
							});
							if (TimeParser.isTodayInDuration(startDate, endDate, todayDate)) {
								int playCount = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();
								if (bt_play_free == null) { return; }
								if (playCount > 0) {
									bt_play_free.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openGame();
										}
									});
								} else {
									bt_play_free.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (mActivity == null) { return; }
											mActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													String message = mContext.getString(R.string.text_response_over_play_today_count);
													String btn_text = mContext.getString(R.string.text_sure);
													AlertDialogUtils.alertDialogNotCustomView(mContext, "", message, btn_text);
												}
											});
										}
									});
								}
							} else {
								// Outside the period, a tap only shows the over-deadline message,
								// whatever the play count is.
								if (bt_play_free == null) { return; }
								bt_play_free.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mActivity == null) { return; }
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												String message = mContext.getString(R.string.text_response_over_deadline);
												String btn_text = mContext.getString(R.string.text_sure);
												AlertDialogUtils.alertDialogNotCustomView(mContext, "", message, btn_text);
											}
										});
									}
								});
							}
						}

						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						if (bt_play_use_point == null) { return; }

						// A cost of 0 means no paid replay: showPlayUsePointButton hides the
						// button and no listener is set. With a cost of 100 and 50 points, a tap
						// shows the not-enough message. With 100 points or more, a tap asks for
						// confirmation before opening LuckyGameItemUsePointFragment.
						if (AppData.app45 != 0) {
							if (GlobalData.checkPoint < AppData.app45) {
								bt_play_use_point.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mActivity == null) { return; }
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												String message = mContext.getString(R.string.alert_dialog_on_point_not_enough_msg);
												String btn_text = mContext.getString(R.string.text_sure);
												AlertDialogUtils.alertDialogNotCustomView(mContext, "", message, btn_text);
											}
										});
									}
								});
							} else {
								bt_play_use_point.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new AlertDialog.Builder(mActivity)
												.setTitle(R.string.alert_dialog_on_lucky_game_use_point_title)
												.setMessage(R.string.alert_dialog_on_lucky_game_use_point_msg)
												.setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														changeFragment(new LuckyGameItemUsePointFragment(), null);
													}
												}).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														dialogInterface.dismiss();
													}
												}).show();
									}
								});
							}
						}
					} catch (InterruptedException | ExecutionException e) {
						// Both catch blocks log the error and dismiss the dialog, so a failed task
						// or a non-numeric date ends the run without leaving the loading dialog
						// up.
						e.printStackTrace();
						if (progressDialog != null) { progressDialog.dismiss(); }
					} catch (Exception e) {
						e.printStackTrace();
						if (progressDialog != null) { progressDialog.dismiss(); }
					}
				}
			}
		}).start();
	}

	/**
	 * Builds the label from HTML: the cost is shown in bold red between the white text. It changes
	 * views, so callers run it on the UI thread.
	 */
	private void showPlayUsePointButton() {
		try {
			if (AppData.app45 == 0) {
				bt_play_use_point.setVisibility(View.GONE);
			} else {
				String text = "<font color=\"#ffffff\">扣</font> " +
						"<font color=\"#ff0000\"><strong>" + AppData.app45 + "</strong></font> " +
						"<font color=\"#ffffff\">點再玩一次</font>";
				bt_play_use_point.setText(Html.fromHtml(text));
				bt_play_use_point.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the first game of 279200 that has free plays left, or the first game when none has.
	 * The list's first game is the slot machine, the others the wheel. The page gets the game under
	 * "GameItem" and the tag "LuckyGameItemFragment", which MainActivity's back handling looks for.
	 */
	private void openGame() {
		// With no games loaded, for example if the list fetch failed, a tap does nothing.
		if (gameItemList == null || gameItemList.size() == 0) { return; }
		int index = 0;
		for (int i = 0; i < gameItemList.size(); i++) {
			GameItem item = gameItemList.get(i);
			try {
				// The remaining plays are the first value minus the second; for example "3" and
				// "1" leave 2, and that game is picked. An entry whose values do not parse as
				// integers is skipped. If no entry has plays left, index stays 0.
				if (Integer.valueOf(item.getT55B604()) - Integer.valueOf(item.getT55B605()) > 0) {
					index = i;
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("GameItem", gameItemList.get(index));
		if (index == 0) {
			changeFragmentWithTag(new LuckyGameItemSlotFragment(), bundle, "LuckyGameItemFragment");
		} else {
			changeFragmentWithTag(new LuckyGameItemWheelFragment(), bundle, "LuckyGameItemFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent given, the root's layout params come from the container the fragment
		// manager puts it in.
		View view = inflater.inflate(R.layout.fragment_lucky_game_bak, null);
		if (mContext == null) {
			mContext = getContext();
		}
		if (mActivity == null) {
			mActivity = getActivity();
		}
		bt_play_free = view.findViewById(R.id.bt_lucky_game_play_free);
		bt_play_use_point =view.findViewById(R.id.bt_lucky_game_play_use_point);
		webView = view.findViewById(R.id.wv_lucky_game);
		// With a transparent background the fragment's layout shows through the page while it
		// loads.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // A back key is handled here only while the web view has history. Otherwise false is
        // returned, so the key goes on to the normal back handling and leaves the page.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        handler.sendEmptyMessage(1);
                        return true; // 表示事件已被處理
                    }
                }
                return false;
            }
        });


		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // These are cleared so that the worker thread, which may outlive the view, finds null and
        // returns instead of touching a destroyed fragment.
        mContext = null;
        mActivity = null;
        webView = null;
        bt_play_free = null;
        bt_play_use_point = null;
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
		isFragmentNotStop = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isFragmentNotStop = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mContext == null) {
			mContext = getContext();
		}
		if (mActivity == null) {
			mActivity = getActivity();
		}
		ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_lucky_game));

		// Offline, the dialog cannot be cancelled, and its only button pops the back stack through
		// GlobalData.fm, so the user leaves the page without the worker ever starting.
		if (CheckUtils.checkInternetConnection(mContext)) {
			isFragmentNotStop = true;
			checkSharePrefData();
		} else {
			new AlertDialog.Builder(mContext)
					.setMessage(R.string.dialog_not_connect_network_msg)
					.setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							GlobalData.fm.popBackStack();
						}
					}).setCancelable(false).show();
		}
	}
}
