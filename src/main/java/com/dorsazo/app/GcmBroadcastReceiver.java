package com.dorsazo.app;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * BroadcastReceiver to receive GCM messages.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	/**
	 * Redirects the GCM intent to GCMIntentService and holds a wake lock while that service
	 * starts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmIntentService will handle the intent.
		intent.setClass(context, GCMIntentService.class);

		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent);
	}
}
