/*
 * Opens an EC web page in a WebView. When the address is empty or starts with the shop prefix, it
 * first attaches the member's stored EC token and terminal ID. LoginECByToken() picks the path:
 * offline it shows a dialog that cannot be cancelled, an empty address is first replaced from
 * freshly fetched app data, and otherwise a worker thread refreshes the token and then posts the
 * URL building and loading back to the WebView's thread. The fields are shared by those threads,
 * and ECLoginUrl is rewritten along the way. LoginToEC is a separate POST that sends the EcToken
 * field and keeps the response body.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.PostAsync.EcGetTokenAsync;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class LoginECByToken {

    private Context mContext;
    private WebView webView;
    /**
     * Target address. It is replaced by the app data value when empty, and it is cut before its
     * '#' while the token query is built.
     */
    private String ECLoginUrl;
    /**
     * Both are filled from preferences only inside the posted runnables, just before the URL is
     * built, and are null until then.
     */
    private String EcToken;
    private String EcTermID;
    /**
     * Set only when LoginToEC gets HTTP 200. Otherwise it keeps its previous value, which is null
     * at first.
     */
    private String ECLoginResponseString;

    public LoginECByToken(Context context, WebView EcWebview, String url) {
        mContext = context;
        webView = EcWebview;
        ECLoginUrl = url;
    }
    /**
     * Wraps LoginToEC so it can be handed to a Thread, since LoginToEC does blocking network I/O
     * that Android refuses on the main thread.
     */
    private Runnable mutiThread = new Runnable() {
        @Override
        public void run() {
            LoginToEC();
        }
    };

    /**
     * Refreshes the EC token from the stored card number and password. execute().get() blocks this
     * worker until the task ends, so joining the thread, or what runs after it on the same worker,
     * waits for it. Failures are swallowed, and the caller then reads whatever token preferences
     * already hold.
     */
    private Runnable EcGetTokenAsyncThread = new Runnable() {
        public void run() {
            try {
                String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                EcGetTokenAsync mEcGetTokenAsync = new EcGetTokenAsync(mContext, mMemberCardNumber, mMemberLoginPw);
                mEcGetTokenAsync.execute().get();
            } catch (Exception e) {

            }
        }
    };

    /**
     * Sends a POST to ECLoginUrl with EcToken as a bearer token, so EcToken must be set before
     * this runs. Failures are only printed, and the connection is disconnected on every path.
     */
    private void LoginToEC() {
        HttpURLConnection mConn = null;
        try {
            URL mUrl = new URL(ECLoginUrl);
            mConn = (HttpURLConnection) mUrl.openConnection();
            mConn.setRequestMethod("POST");
            // request header
            mConn.setRequestProperty("Authorization", "Bearer " + EcToken);
            mConn.setRequestProperty("Cache-Control", "no-cache");

            StringBuffer sb;
            // getResponseCode sends the request. Any code but 200 leaves ECLoginResponseString
            // untouched.
            if (mConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = mConn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                sb = new StringBuffer();

                String result;
                // readLine drops line endings, so a two-line body "a\nb" is stored as "ab".
                while ((result = br.readLine()) != null) {
                    sb.append(result);
                }
                br.close();
                inputStream.close();

                ECLoginResponseString = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mConn != null) {
                mConn.disconnect();
            }
        }
    }

    /**
     * Only URLs with the shop prefix get the token and terminal ID appended. A null or empty URL
     * is replaced by the EC area address from freshly fetched app data. Every other URL is loaded
     * unchanged.
     */
    public void LoginECByToken() {
        if (ECLoginUrl == null || ECLoginUrl.equals("") || ECLoginUrl.startsWith("https://www.shop.example") || ECLoginUrl.startsWith("https://www.shop.example")) {
            if (CheckUtils.checkInternetConnection(mContext)) {
                if (ECLoginUrl == null || ECLoginUrl.equals("")) {
                    // GetAppDataAsync needs a context, so without one nothing is loaded.
                    if (mContext == null) return;
                    // onPostExecute runs on the main thread after the app data fetch. Only the
                    // status "00" goes on; any other status, or null, leaves the WebView as it is.
                    new GetAppDataAsync(mContext, false) {
                        @Override
                        protected void onPostExecute(Object status_value) {
                            if (status_value != null) {
                                if (status_value.equals("00")) {
                                    if (webView != null) {
                                        ECLoginUrl = AppData.app10; //EC專區
                                        // As below, the token refresh runs on a worker and the URL
                                        // is built and loaded on the WebView's thread once it has ended.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                // run() is called directly, so the refresh and its
                                                // blocking get() happen on this worker thread rather
                                                // than on a further thread.
                                                EcGetTokenAsyncThread.run();
                                                // WebView methods must be called on its UI thread,
                                                // hence the post.
                                                webView.post(new Runnable() {
                                                    public void run() {
                                                        // Read only after the refresh, so the newest stored
                                                        // token and terminal ID are used.
                                                        EcToken = SharePreferencesUtility.getEcToken(mContext, SharedFunctions.mEcToken);
                                                        EcTermID = SharePreferencesUtility.getEcTermID(mContext, SharedFunctions.mEcTermID);

                                                        String finalURL;
                                                        String EcLoginVarsURL = "";
                                                        if (ECLoginUrl.indexOf('#') > 0) {
                                                            EcLoginVarsURL = ECLoginUrl.substring(ECLoginUrl.indexOf('#'));
                                                            ECLoginUrl = ECLoginUrl.substring(0, ECLoginUrl.indexOf('#'));
                                                        }
                                                        if(ECLoginUrl.contains("?")){
                                                            finalURL = ECLoginUrl + "&T4100=" + EcTermID + "&T3700=" + EcToken + EcLoginVarsURL;
                                                        } else {
                                                            finalURL = ECLoginUrl + ";T4100=" + EcTermID + ";T3700=" + EcToken + EcLoginVarsURL;
                                                        }

                                                        webView.loadUrl(finalURL);
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }
                    }.execute();
                } else {
                    // The address is already known here, so the token is refreshed and the URL
                    // built straight away, with no app data fetch.
                    if (webView != null) {
                        // The token refresh runs on a worker, and the URL is built and loaded on the
                        // WebView's thread once it has ended, so the main thread does not wait.
                        new Thread(new Runnable() {
                            public void run() {
                        EcGetTokenAsyncThread.run();
                        webView.post(new Runnable() {
                            public void run() {
                        EcToken = SharePreferencesUtility.getEcToken(mContext, SharedFunctions.mEcToken);
                        EcTermID = SharePreferencesUtility.getEcTermID(mContext, SharedFunctions.mEcTermID);

                        String finalURL;
                        String EcLoginVarsURL = "";
                        // Same fragment split and separator choice as in the app data branch
                        // above.
                        if (ECLoginUrl.indexOf('#') > 0) {
                            EcLoginVarsURL = ECLoginUrl.substring(ECLoginUrl.indexOf('#'));
                            ECLoginUrl = ECLoginUrl.substring(0, ECLoginUrl.indexOf('#'));
                        }
                        if(ECLoginUrl.contains("?")){
                            finalURL = ECLoginUrl + "&T4100=" + EcTermID + "&T3700=" + EcToken + EcLoginVarsURL;
                        } else {
                            finalURL = ECLoginUrl + ";T4100=" + EcTermID + ";T3700=" + EcToken + EcLoginVarsURL;
                        }

                        webView.loadUrl(finalURL);
                            }
                        });
                            }
                        }).start();
                    }
                }
            } else {
                // Offline. The dialog cannot be cancelled, so only its button closes it, and that
                // button pops the fragment back stack through GlobalData.fm.
                new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                        .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                GlobalData.fm.popBackStack();
                            }
                        }).setCancelable(false).show();
            }
        } else {
            webView.loadUrl(ECLoginUrl);
        }
    }
}
