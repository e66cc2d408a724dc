/*
 * Turns each GCM push message into a system notification. onMessage reads the "message" extra and
 * passes it to generateNotification. That method targets MainActivity when ViewControl reports it
 * visible, also setting the open-news flag, and FlashPictureActivity otherwise, adding the
 * "GcmIntentExtras" extra in both cases. onRegistered rebroadcasts the registration id as
 * "gcmGetRegIdBroadCast" with extra "regId". Notification id 0 and request code 0 are always
 * reused, so a new message replaces the previous notification and updates its pending intent.
 */
package com.dorsazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.dorsazo.app.Activity.FlashPictureActivity;
import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.GlobalUtils.ViewControl;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Issues a notification to inform the user that server has sent a
	 * message.
	 */
	private static void generateNotification(Context context, String message, String IntentExtras) {
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent;
		// When MainActivity is on screen, SINGLE_TOP with CLEAR_TOP delivers the tap to the
		// existing instance instead of a new one; otherwise the app starts at
		// FlashPictureActivity, with NEW_TASK added.
		if (ViewControl.isMainActivityVisible()) {
			notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ViewControl.setOpenNewsFromMainActivity(true);
		} else {
			notificationIntent = new Intent(context, FlashPictureActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		notificationIntent.putExtra("GcmIntentExtras", IntentExtras);

		PendingIntent intent;
		// From Android 12 (S) a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added
		// there; FLAG_UPDATE_CURRENT puts the new extras into an existing matching pending intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			intent = PendingIntent.getActivity(context, Integer.parseInt("0"), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			intent = PendingIntent.getActivity(context, Integer.parseInt("0"), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		String title = "範例百貨";

		Notification.Builder builder = new Notification.Builder(context);
		// From Android 8 (O) a notification needs a channel; calling createNotificationChannel
		// again with id "02" reuses the existing channel rather than adding another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("02", "推播通知", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId("02");
		}
		// PRIORITY_MAX and the sound and vibration defaults affect devices before Android 8, where
		// the channel's importance does not apply; auto-cancel removes the notification when it is
		// tapped.
		Notification notification = builder.setPriority(Notification.PRIORITY_MAX).setWhen(when).setAutoCancel(true).setTicker(message).setContentTitle(title).setContentText(message).setSmallIcon(android.R.drawable.stat_notify_chat).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)).setContentIntent(intent).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).build();

		notificationManager.notify(0, notification);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	public void onRegistered(Context context, String oldRegistrationId) {
		// The id is logged under two tags, then broadcast so a listener for "gcmGetRegIdBroadCast"
		// can read it from the "regId" extra.
		Log.d("GCM", "get regId from server : " + oldRegistrationId);
		Log.d("###", "get regId from server : " + oldRegistrationId);

		Intent intent = new Intent("gcmGetRegIdBroadCast");
		intent.putExtra("regId", oldRegistrationId);
		sendBroadcast(intent);
	}

	/**
	 * Method called on device un registred
	 * */
	@Override
	public void onUnregistered(Context context, String registrationId) {
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	public void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// The extra is always the fixed text "go to news(own msg)", whatever the message says;
		// only the notification text changes.
		generateNotification(context, message, "go to news(own msg)");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {}
}
