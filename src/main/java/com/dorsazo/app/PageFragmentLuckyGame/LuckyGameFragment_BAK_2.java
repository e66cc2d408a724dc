/*
 * Decides, on a background thread, what the two play buttons on the lucky game page do. When the
 * view is created and a network connection exists, checkSharePrefData compares the stored
 * last-played date with the current date. If they differ, it first reloads app data and logs the
 * member in again, blocking on both tasks. It then sets each button either to open the slot or
 * wheel game fragment, or to show an alert about the daily play limit or the game period being
 * over. Context, activity and button fields are set in the view callbacks and cleared in
 * onDestroy, and the worker returns early when they are null.
 */
package com.dorsazo.app.PageFragmentLuckyGame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.TimeParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.LuckyGameItem;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.R;

import java.util.concurrent.ExecutionException;

public class LuckyGameFragment_BAK_2 extends BaseFragment {
  /**
   * True from onResume until onStop, when it is set to false.
   */
  private boolean isFragmentNotStop = true;
  private Context mContext;
  private Activity mActivity;
  /**
   * Loading dialog shown while the worker runs; it is reset to null after dismissal so the next
   * call can create a new one.
   */
  private ProgressDialog progressDialog;
  private Button bt_lucky_game_play_1, bt_lucky_game_play_2;

  /**
   * Shows the loading dialog, then starts a thread that chooses the click listeners for both
   * buttons.
   */
  private void checkSharePrefData() {
    // A dialog is created only when none is showing and the host activity is not finishing;
    // mContext is cast to Activity here, so it must be one.
    if(progressDialog == null && !((Activity) mContext).isFinishing())
      progressDialog = ViewControl.setLoadingDialog(mContext);

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // onDestroy can clear mContext while the thread is starting; returning here skips all
          // listener setup, and the finally block still dismisses the dialog.
          if(mContext == null) {
            return;
          }

          int startDate = LuckyGameItem.getStartDate();
          int endDate = LuckyGameItem.getEndDate();
          int lastPlayedDate = SharePreferencesUtility.getLastPlayedTime(mContext , SharedFunctions.mLastPlayedTime);
          // The current date is parsed as an integer and shifted by one before the comparison. For
          // example, if the parsed value is N, the played-today branch is taken only when the
          // stored value equals N + 1; any other stored value takes the refresh branch.
          int currentDate= Integer.valueOf(CalendarData.getCurrentDate()) + 1;
          boolean isPlayedToday = (currentDate == lastPlayedDate);

          // Played today: the stored data is used as is, without reloading.
          if(isPlayedToday) {
            // 今天有玩過
            if(TimeParser.isTodayInDuration(startDate, endDate, currentDate)) {
              // 在遊戲時間內
              int leftPlayCount = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

              // Remaining plays are total minus played. For example, 3 total and 1 played gives 2,
              // so both games open, while 3 total and 3 played gives 0, so both buttons show the
              // limit alert. A null button means the view was destroyed, so no listener is set.
              if(bt_lucky_game_play_1 == null) {
                return;
              }

              if(bt_lucky_game_play_2 == null) {
                return;
              }

              // Only a positive remainder opens the games; zero or a negative result falls to the
              // alert branch.
              if(leftPlayCount > 0) {
                // 有剩次數
                bt_lucky_game_play_1.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Button 1 opens the slot game and button 2 the wheel game, each as a new
                    // fragment with no arguments.
                    changeFragment(new LuckyGameItemSlotFragment() , null);
                  }
                });

                bt_lucky_game_play_2.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    changeFragment(new LuckyGameItemWheelFragment() , null);
                  }
                });
              }
              else {
                // 沒有剩次數
                bt_lucky_game_play_1.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // The activity field is cleared in onDestroy, so a click after that does
                    // nothing.
                    if(mActivity== null) {
                      return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        String alertMsg = mContext.getString(R.string.text_response_over_play_today_count);
                        String sureMsg = mContext.getString(R.string.text_sure);
                        // Alert with an empty title, the daily-limit message and a single confirm
                        // button.
                        AlertDialogUtils.alertDialogNotCustomView(mContext, "", alertMsg, sureMsg);
                      }
                    });
                  }
                });

                bt_lucky_game_play_2.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if(mActivity== null) {
                      return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        String alertMsg = mContext.getString(R.string.text_response_over_play_today_count);
                        String sureMsg = mContext.getString(R.string.text_sure);
                        AlertDialogUtils.alertDialogNotCustomView(mContext, "", alertMsg, sureMsg);
                      }
                    });
                  }
                });
              }
            }
            else {
              // 不在遊戲時間內
                if(bt_lucky_game_play_1 == null) {
                  // If button 1 is gone, neither button gets a listener; if only button 2 is gone,
                  // button 1 keeps its new listener.
                  return;
                }
                bt_lucky_game_play_1.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if(mActivity== null) {
                      return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        // Same alert layout as the limit alert, but with the deadline message.
                        String alertMsg = mContext.getString(R.string.text_response_over_deadline);
                        String sureMsg = mContext.getString(R.string.text_sure);
                        AlertDialogUtils.alertDialogNotCustomView(mContext, "", alertMsg, sureMsg);
                      }
                    });
                  }
                });

                if(bt_lucky_game_play_2 == null) {
                  return;
                }

                bt_lucky_game_play_2.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if(mActivity== null) {
                      return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        String alertMsg = mContext.getString(R.string.text_response_over_deadline);
                        String sureMsg = mContext.getString(R.string.text_sure);
                        AlertDialogUtils.alertDialogNotCustomView(mContext, "", alertMsg, sureMsg);
                      }
                    });
                  }
                });
            }
          }
          else {
            // 今天還沒玩過，先重新抓資料
            if(mContext == null) {
              return;
            }

            // Stored credentials feed the re-login; they are read before either task runs.
            String memberID = SharePreferencesUtility.getMemberIdNumber(mContext , SharedFunctions.mMemberIdNumber);
            String login_pw = SharePreferencesUtility.getMemberLoginPw(mContext , SharedFunctions.mMemberLoginPw);

            // execute().get() blocks this worker thread until each task finishes. App data is
            // therefore reloaded before the login starts, and both finish before the play counts
            // below are read. Either get() can throw InterruptedException or ExecutionException,
            // which skips the listener setup.
            new GetAppDataAsync(mContext , false).execute().get();  // App資料重新下載
            new MemberLoginAsync(mContext , memberID , login_pw , "").execute().get();  //  會員重新登入

            // Outside the game window both buttons show the deadline alert.
            if(TimeParser.isTodayInDuration(startDate, endDate, currentDate)) {
              // 在遊戲時間內
              int leftPlayCount = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

              // startDate and endDate were read before the refresh, while the play counts here are
              // read after it.
              if(bt_lucky_game_play_1 == null) {
                return;
              }

              if(bt_lucky_game_play_2 == null) {
                return;
              }

              if(leftPlayCount > 0) {
                // 有剩次數
                bt_lucky_game_play_1.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Same targets as in the played-today branch.
                    changeFragment(new LuckyGameItemSlotFragment() , null);
                  }
                });

                bt_lucky_game_play_2.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    changeFragment(new LuckyGameItemWheelFragment() , null);
                  }
                });
              }
              else {
                // 沒有剩次數
                bt_lucky_game_play_1.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if(mActivity== null) {
                      return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        String alertMsg = mContext.getString(R.string.text_response_over_play_today_count);
                        String sureMsg = mContext.getString(R.string.text_sure);
                        AlertDialogUtils.alertDialogNotCustomView(mContext, "", alertMsg, sureMsg);
                      }
                    });
                  }
                });

                bt_lucky_game_play_2.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if(mActivity== null) {
                      return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        String alertMsg = mContext.getString(R.string.text_response_over_play_today_count);
                        String sureMsg = mContext.getString(R.string.text_sure);
                        AlertDialogUtils.alertDialogNotCustomView(mContext, "", alertMsg, sureMsg);
                      }
                    });
                  }
                });
              }
            }
            else {
              // 不在遊戲時間內
              if(bt_lucky_game_play_1 == null || bt_lucky_game_play_2 == null) {
                return;
              }

              // One listener instance serves both buttons, since they show the same deadline
              // alert.
              View.OnClickListener deadlineListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if(mActivity== null) {
                    return;
                  }

                  mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      String alertMsg = mContext.getString(R.string.text_response_over_deadline);
                      String sureMsg = mContext.getString(R.string.text_sure);
                      AlertDialogUtils.alertDialogNotCustomView(mContext, "", alertMsg, sureMsg);
                    }
                  });
                }
              };
              bt_lucky_game_play_1.setOnClickListener(deadlineListener);
              bt_lucky_game_play_2.setOnClickListener(deadlineListener);
            }
          }

          // Dismissed here on the normal path and set to null, so the finally block then finds
          // nothing to dismiss.
          if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
        }
        catch (InterruptedException e) {
          // Interrupted while waiting on a task; only the stack trace is printed, and the buttons
          // keep the listeners they had.
          e.printStackTrace();
        }
        catch (ExecutionException e) {
          e.printStackTrace();
        }
        catch (Exception e) {
          // Any other exception thrown in the worker is also only printed.
          e.printStackTrace();
        }
        finally {
          // Runs on every exit, including the early returns, so the loading dialog does not stay
          // on screen.
          if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
        }
      }
    }).start();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent; the buttons found here are read later by the worker thread.
    View layout = inflater.inflate(R.layout.fragment_lucky_game_bak_2 , null);

    if(mContext == null) {
      mContext = getContext();
    }

    if(mActivity == null) {
      mActivity = getActivity();
    }

    bt_lucky_game_play_1 = layout.findViewById(R.id.bt_lucky_game_play_1);
    bt_lucky_game_play_2 = layout.findViewById(R.id.bt_lucky_game_play_2);

    return layout;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Clearing these makes the worker thread and the click listeners hit their null checks and
    // return without using the destroyed view.
    mContext = null;
    mActivity = null;
    bt_lucky_game_play_1 = null;
    bt_lucky_game_play_2 = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Fills each reference only if it is still null; existing ones are kept.
    if(mContext == null) {
      mContext = getContext();
    }

    if(mActivity == null) {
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

    if(mContext == null) {
      mContext = getContext();
    }

    if(mActivity == null) {
      mActivity = getActivity();
    }

    // mContext must be non-null here; it comes from getContext() when it was not already set.
    ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_lucky_game));

    // The date check and possible refresh run only when a connection is present.
    if(CheckUtils.checkInternetConnection(mContext)) {
      checkSharePrefData();
    }
    else {
      // Offline case: a dialog that back presses and outside taps cannot dismiss. Its only button
      // pops the shared fragment manager's back stack, which leaves this page.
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
