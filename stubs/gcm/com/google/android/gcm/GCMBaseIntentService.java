/*
 * STAND-IN: the old Google Cloud Messaging client library (com.google.android.gcm) is served by no
 * package registry. This small class stands in for its GCMBaseIntentService so that the app's
 * GCMIntentService builds and runs; it is not the original library. It only hands the intents that
 * GcmBroadcastReceiver forwards to the callbacks below.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMBaseIntentService");
        mSenderIds = senderIds;
    }

    protected String[] getSenderIds(Context context) {
        return mSenderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Context context = getApplicationContext();
            String action = intent.getAction();
            if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
                String registrationId = intent.getStringExtra("registration_id");
                String error = intent.getStringExtra("error");
                String unregistered = intent.getStringExtra("unregistered");
                if (registrationId != null) {
                    onRegistered(context, registrationId);
                } else if (unregistered != null) {
                    onUnregistered(context, unregistered);
                } else if (error != null) {
                    onError(context, error);
                }
            } else if (INTENT_FROM_GCM_MESSAGE.equals(action) || action == null) {
                onMessage(context, intent);
            }
        } finally {
            // GcmBroadcastReceiver starts this service with startWakefulService.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
