/*
 * Splash screen that gates app entry: it checks connectivity, compares the local app version with
 * the server's on a background thread, and then routes the user onward. Before login, a version
 * mismatch shows a non-cancellable update dialog. Otherwise doNormalWork stores the Firebase token
 * and afterGetRegisterId picks the next screen: certification for first launch, the login form
 * when no credentials are saved, or a background login. The login outcome comes back as local
 * broadcasts, which onStart registers and onStop unregisters, and each of those receivers opens
 * the next activity. The loading dialog field is shared by the background thread, the receivers
 * and the timer class, and each path dismisses it before leaving.
 */
package com.dorsazo.app.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.VersionParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.concurrent.ExecutionException;

public class FlashPictureActivity extends AppCompatActivity {

    /**
     * Loading spinner created once in constraintUpdateVersion and dismissed by whichever path ends
     * the splash: a receiver, the version dialog, doNormalWork, the timer or onStop.
     */
    private ProgressDialog progressDialog;
    private GcmTimeOut gcmTimeOut;
    /**
     * Once true it stays true for this activity instance, so the version check runs at most once
     * even though onResume starts a new thread on every resume.
     */
    private boolean isCheckVersionThreadStop = false;
    /**
     * Reacts to the "ALERT_INTENT" broadcast by rerunning the routing step, so that broadcast
     * restarts the login decision from saved preferences.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            afterGetRegisterId();
        }
    };

    //定位檢查權限等級
    private static final int REQUEST_LOCATION_CODE = 100;
    /**
     * Both location permissions are requested together. The request in onCreate is made only when
     * neither is already granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Set once a registration id arrives through getRegIdReceiver. Nothing in this class reads it.
     */
    public boolean gcmRegistered = false;

    /**
     * Handles "gcmGetRegIdBroadCast". It saves the delivered id and continues routing, but only
     * while a GcmTimeOut exists to cancel.
     */
    private BroadcastReceiver getRegIdReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the id before the timer check, so the extras bundle must be present even when
            // the broadcast is then ignored.
            String regId = intent.getExtras().getString("regId");

            // With no pending timer the id is dropped: neither saved nor used to continue routing.
            if(gcmTimeOut == null)
                return;
            // The timer is cancelled before routing so its onFinish cannot call afterGetRegisterId
            // a second time.
            gcmTimeOut.cancel();
            gcmRegistered = true;
            SharePreferencesUtility.setGcmRegisterid(context, SharedFunctions.mGcmRegisterid, regId);
            afterGetRegisterId();
        }
    };

    /**
     * Login succeeded. Response code "N3" sends the member to the info-modification screen, and
     * any other code goes to MainActivity. Either way the splash finishes so Back does not return
     * to it.
     */
    private BroadcastReceiver mLoginSuccessReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String getResponseCode=intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null)progressDialog.dismiss();
           if(getResponseCode.equals("N3")){
               Intent infoModify = new Intent(context, MemberInfoModifyForN3Activity.class);
               startActivity(infoModify);
               finish();
           }else {
               Intent main = new Intent(context, MainActivity.class);
               startActivity(main);
               finish();
           }
        }
    };

    /**
     * The login flow asks for privacy consent, so the splash hands over to the privacy-check
     * screen and closes.
     */
    private BroadcastReceiver mPrivacyCheckReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null)progressDialog.dismiss();
            Intent privacyCheck = new Intent(context, LoginPrivacyCheckActivity.class);
            startActivity(privacyCheck);
            finish();
        }
    };

    /**
     * Login failed. It shows the server error text and lets the response code decide where the
     * user goes once they confirm.
     */
    private BroadcastReceiver getLoginFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) progressDialog.dismiss();
            final String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            String title = getResources().getString(R.string.text_error_happen);
            // An error message that is null or empty is passed as "", so ErrorData builds the text
            // from the code alone.
            String errorMsg = ErrorData.buildErrorMsg(apiResponseCode, ((apiResponseErrorMsg == null || apiResponseErrorMsg.equals("")) ? "" : apiResponseErrorMsg));
            String textSure = getResources().getString(R.string.text_sure);
            new AlertDialog.Builder(context).setTitle(title).setMessage(errorMsg).setPositiveButton(textSure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Code "14" and any code containing "N" (for example "N3" or "N1") restart
                    // certification. Every other code just closes the app entry.
                    if (apiResponseCode.equals("14")){
                        Intent register = new Intent(FlashPictureActivity.this, AppCertificationActivity.class);
                        startActivity(register);
                        finish();
                    }else if (apiResponseCode.contains("N")){
                        Intent register = new Intent(FlashPictureActivity.this, AppCertificationActivity.class);
                        startActivity(register);
                        finish();
                    }else {
                        dialog.dismiss();
                        finish();
                    }
                }
            }).show();
        }
    };



    /**
     * Runs once per launch. It marks the cover-ad status, records whether the launch came from a
     * push so news can be shown, and asks for location. Version checking and routing wait for
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_picture);
        SharePreferencesUtility.setCoverAdvStatus(this, SharedFunctions.mCoverAdvStatus, "1");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A launch whose extras carry from="FCM" is treated like one carrying a GCM message:
            // both set the same receiving-to-news flag.
            if (extras.containsKey("from") && extras.getString("from").equals("FCM")) {
                ViewControl.setReceivingGCMToNews(true);
            }
        }
        receivingGCM();

        getUrl();
        // Runtime requests exist only from Android M upward. Older versions get the permissions at
        // install, so no request is made there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

            gcmTimeOut = null;
    }

    /**
     * Neither grant nor denial changes the flow, because the splash continues the same way either
     * way. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case REQUEST_LOCATION_CODE:
                if (grantResults.length >0){
                    int result = grantResults[0];
                    switch (result){
                        case PackageManager.PERMISSION_GRANTED:
                            break;
                        case PackageManager.PERMISSION_DENIED:
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Registers the five receivers every time the activity becomes visible. onStop unregisters the
     * same five, so the two lists must stay in step or unregisterReceiver throws for a receiver
     * that is not registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        // From Android 13 (TIRAMISU) a dynamic receiver must declare its export flag. Older
        // versions instead guard the receivers with the app's broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(getRegIdReceiver, new IntentFilter("gcmGetRegIdBroadCast"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(alarmReceiver, new IntentFilter("ALERT_INTENT"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mLoginSuccessReceiver, new IntentFilter("LOGIN_STATUS"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(getLoginFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mPrivacyCheckReceiver, new IntentFilter("PRIVACY_CHECK"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(getRegIdReceiver, new IntentFilter("gcmGetRegIdBroadCast"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(alarmReceiver, new IntentFilter("ALERT_INTENT"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(mLoginSuccessReceiver, new IntentFilter("LOGIN_STATUS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(getLoginFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(mPrivacyCheckReceiver, new IntentFilter("PRIVACY_CHECK"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Runs on every resume, but only the first resume actually performs the version check (see
     * claimVersionCheck).
     */
    @Override
    public void onResume() {
        super.onResume();

            // Without a network the only choice is to close the app, and the dialog cannot be
            // cancelled.
            if (CheckUtils.checkInternetConnection(this)) {
                //撈Server app版本號
                constraintUpdateVersion();
            } else {
                //Dialog提示使用連網功能
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).setCancelable(false).show();
            }
    }



    /**
     * Dismisses the spinner so it does not leak a window, then unregisters the receivers. All five
     * fields are initialised when declared, so each null check passes.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null) progressDialog.dismiss();

        if (getLoginFailed != null) unregisterReceiver(getLoginFailed);

        if (alarmReceiver != null) unregisterReceiver(alarmReceiver);

        if (mLoginSuccessReceiver != null) unregisterReceiver(mLoginSuccessReceiver);

        if (getRegIdReceiver != null) unregisterReceiver(getRegIdReceiver);

        if (mPrivacyCheckReceiver != null) unregisterReceiver(mPrivacyCheckReceiver);
    }

    /**
     * Picks the next screen from saved preferences. It is reached from doNormalWork, the
     * "ALERT_INTENT" receiver, the registration-id receiver and the timer class.
     */
    private void afterGetRegisterId() {
        boolean getInFirstTime = SharePreferencesUtility.getGetInFirstTime(this, SharedFunctions.mGetInFirstTime);
        //判断是否为新装APP第一次用户，本案非第一次用户时自动登入
        if (getInFirstTime){
            Intent intent = new Intent(this, AppCertificationActivity.class);
            startActivity(intent);
            finish();
        } else {
            String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(this, SharedFunctions.mMemberIdNumber);
            String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(this, SharedFunctions.mMemberLoginPw);

            // An id number or password that is null or "" counts as missing, and the user must log
            // in by hand.
            if (memberIdNumber == null || memberIdNumber.equals("") || memberLoginPw == null || memberLoginPw.equals("")){
                Intent intent = new Intent(this, MemberLoginActivity.class);
                startActivity(intent);
                finish();
            }else{
                // The login result arrives through the receivers registered in onStart:
                // LOGIN_STATUS, API_RESPONSE_CODE_FAILED and PRIVACY_CHECK.
                MemberLoginAsync memberLoginAsync = new MemberLoginAsync(this, memberIdNumber, memberLoginPw, "");
                memberLoginAsync.execute();
            }
        }

    }

    /**
     * Synchronized test-and-set. Only the first caller gets true, so concurrent threads started by
     * repeated resumes cannot both run the check.
     */
    private synchronized boolean claimVersionCheck() {
        if (isCheckVersionThreadStop) return false;
        isCheckVersionThreadStop = true;
        return true;
    }

    /**
     * Shows the loading dialog on the UI thread, then starts a worker thread. The thread blocks on
     * the server version and posts either the update dialog or doNormalWork back to the UI thread.
     */
    private void constraintUpdateVersion() {
        // The dialog is not recreated over an existing one, and none is shown while the activity
        // is finishing.
        if (progressDialog == null && !isFinishing())progressDialog = ViewControl.setLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every thread after the first one exits here without doing anything.
                if (claimVersionCheck()){
                    try {
                        GetAppDataAsync getAppDataAsync = new GetAppDataAsync(FlashPictureActivity.this, true);
                        // get() blocks this worker thread until GetAppDataAsync finishes. The call
                        // is safe only because it runs off the UI thread.
                        String serverVersion = (String) getAppDataAsync.execute().get();
                        String localVersion = VersionParser.getVersionCode(FlashPictureActivity.this);
                        Log.d("###", "localVersion = " + localVersion + " /serverVersion = " + serverVersion);

                        // A server value of "96" is handled like an empty version. For example,
                        // server "96" becomes "", skips the comparison and goes to doNormalWork.
                        if ("96".equals(serverVersion))
                            serverVersion = "";
                        //如果版本號不同
                        if (serverVersion != null && !serverVersion.equals("") &&
                                !VersionParser.getCompareTheSame(localVersion, serverVersion)) {

                            // The dialog must be built on the UI thread. "Update" opens the store
                            // URL and leaves the splash open, while "Cancel" closes the app.
                            FlashPictureActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder= new AlertDialog.Builder(FlashPictureActivity.this);
                                    LayoutInflater inflater = (LayoutInflater) FlashPictureActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View view = inflater.inflate(R.layout.item_version_not_the_same_dialog, null);
                                    builder.setView(view);

                                    TextView textView_positive_bt = (TextView) view.findViewById(R.id.tv_version_not_the_same_position_bt);
                                    TextView textView_Negative_bt = (TextView) view.findViewById(R.id.tv_version_not_the_same_negative_bt);
                                    textView_Negative_bt.setText(R.string.text_constraint_update_version_cancel);

                                    final AlertDialog dialog = builder.create();

                                    textView_positive_bt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            String gotoUrl = getString(R.string.app_update_url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoUrl));
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    });
                                    textView_Negative_bt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });

                                    // The dialog cannot be cancelled, so one of its two buttons is
                                    // the only way past it. The spinner is dismissed first so it
                                    // does not sit above the dialog.
                                    dialog.setCancelable(false);
                                    if (progressDialog != null)progressDialog.dismiss();
                                    dialog.show();
                                }
                            });



                        }
                        //進行一般就緒動作
                        else {
                            // A matching, empty or null server version lets the normal startup
                            // continue on the UI thread.
                            FlashPictureActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doNormalWork();
                                }
                            });
                        }

                    } catch (InterruptedException interruptedException) {
                        // After either exception the thread only prints the trace, so no dialog
                        // and no navigation follow, and the spinner stays shown.
                        interruptedException.printStackTrace();
                    } catch (ExecutionException executionException) {
                        executionException.printStackTrace();
                    }

                    // The flag is already true from claimVersionCheck. This line keeps it true.
                    isCheckVersionThreadStop = true;
                }
            }
        }).start();

    }

    /**
     * Second gate after the version check. It confirms the network again, saves the current push
     * token, then routes.
     */
    private void doNormalWork() {
        //查詢手機是否有會員資料
        MemberInfoData.loginGetPresent = false;


        if  (CheckUtils.checkInternetConnection(this)) {
            String registerId = SharePreferencesUtility.getGcmRegisterid(this, SharedFunctions.mGcmRegisterid);

                //註冊GCM(啟動GCM)
                setGCM();
                if (progressDialog != null) progressDialog.dismiss();
                // The token is saved before routing, and the spinner is closed so any later login
                // spinner or next screen is not covered.
                afterGetRegisterId();
        } else {
            if (progressDialog != null) progressDialog.dismiss();
            //Dialog提示使用連網功能
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Zero-length CountDownTimer whose onFinish carries on routing when no registration id
     * arrives. The activity field must be set before the timer fires, because onFinish reads it
     * directly.
     */
    public class GcmTimeOut extends CountDownTimer{
        public FlashPictureActivity activity;
        protected GcmTimeOut() {
            super(0L, 0L);
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {

            if (activity.progressDialog != null) activity.progressDialog.dismiss();
            String registerId = SharePreferencesUtility.getGcmRegisterid(activity, SharedFunctions.mGcmRegisterid);

            // When no id is stored, or the activity is finishing, an error dialog appears. Its
            // button still calls afterGetRegisterId, so routing goes on without an id.
            if (registerId == null || registerId.equals("") || activity.isFinishing()){
                new AlertDialog.Builder(activity).setCancelable(false).setTitle(R.string.text_error_happen)
                        .setMessage(R.string.text_get_register_id_failed).
                        setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The spinner is reopened only if none exists and the activity is
                                // still alive, so the login that may follow has a progress
                                // indicator.
                                if (activity.progressDialog == null && !activity.isFinishing()) {
                                    activity.progressDialog = ViewControl.setLoadingDialog(activity);
                                }
                                activity.afterGetRegisterId();
                            }
                        }).show();
            } else {
                activity.afterGetRegisterId();
            }
        }
    }

    /**
     * Overwrites the stored registration id with the current Firebase token. Before the token
     * exists, getToken returns null and null is stored.
     */
    private void setGCM(){
        String registerId = FirebaseInstanceId.getInstance().getToken();
        SharePreferencesUtility.setGcmRegisterid(this, SharedFunctions.mGcmRegisterid, registerId);
    }

    /**
     * A non-empty "GcmIntentExtras" value means a push opened the app, and the flag makes the
     * later screens show news.
     */
    private void receivingGCM(){
        Intent intent = getIntent();
        if (intent != null) {
            String gcmMessage = intent.getStringExtra("GcmIntentExtras");
            if (gcmMessage != null && !gcmMessage.equals(""))ViewControl.setReceivingGCMToNews(true);
        }
    }

    /**
     * Only logs which endpoint ConnectData.isFormat selects, so the build's target server shows in
     * the log. It returns nothing.
     */
    private static void getUrl(){
        if (ConnectData.isFormat) {
            Log.d("###", "ConnectData.urlConnect = https://app.example/WSChiefPos.asmx");
        } else {
            Log.d("###", "ConnectData.urlTestConnect = https://apptest.example/WSChiefPos.asmx");
        }
    }

}
