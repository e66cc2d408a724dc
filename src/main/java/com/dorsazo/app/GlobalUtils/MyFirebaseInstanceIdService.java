/*
 * Saves the new Firebase registration token into preferences under the GCM register id key each
 * time Firebase reports a refresh.
 */
package com.dorsazo.app.GlobalUtils;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharePreferencesUtility.setGcmRegisterid(this , SharedFunctions.mGcmRegisterid, refreshedToken);

        Log.d("", "Refreshed token");
    }
}
