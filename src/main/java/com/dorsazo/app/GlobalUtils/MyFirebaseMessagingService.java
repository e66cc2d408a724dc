/*
 * Turns each incoming Firebase data message into a system notification that opens
 * FlashPictureActivity. onMessageReceived reads the title, body and image_url from the data
 * payload. With an image URL it builds a custom layout whose picture is downloaded by
 * getBitmapFromURL; otherwise it builds a plain notification. Both builders post on channel "02"
 * and create that channel first on Android 8.0 and later.
 */
package com.dorsazo.app.GlobalUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorsazo.app.Activity.FlashPictureActivity;
import com.dorsazo.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public String logTag = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // logTag is empty, so these log lines carry an empty tag.
        Log.d(logTag, "From: " + remoteMessage.getFrom());

        String title = "";
        String msg = "";
        String image_url = "";

        Map<String, String> PushData = remoteMessage.getData();

        // The body is split on "|||" and only the first part is kept, so "Hello|||extra" shows
        // "Hello" and a body without "|||" stays whole. Any exception here, such as a missing
        // body, makes both title and text fall back to the app name with no image.
        try {
            title = PushData.get("title");
            msg = PushData.get("body");
            String[] msg_array = msg.split("\\|\\|\\|");
            msg = msg_array[0];
            image_url = PushData.get("image_url");
        } catch (Exception e) {
            e.printStackTrace();
            title = getResources().getString(R.string.app_name);
            msg = getResources().getString(R.string.app_name);
            image_url = "";
        }

        // A null or empty image_url takes the plain notification.
        if (image_url != null && !image_url.equals("")) {
            sendCustomNotification(title, msg, image_url);
        } else {
            sendDefaultNotification(title, msg);
        }

        if (remoteMessage.getData().size() > 0) {
            Log.d(logTag, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Builds the notification from the custom layout. The image is downloaded synchronously here;
     * if that fails, the image view gets a null bitmap.
     */
    private void sendCustomNotification(String title, String msg, String image_url) {

        RemoteViews customLayout = new RemoteViews(getPackageName(), R.layout.notification_small);
        customLayout.setTextViewText(R.id.tv_push_title, title);
        customLayout.setTextViewText(R.id.tv_push_content, msg);
        customLayout.setImageViewBitmap(R.id.iv_push_image, getBitmapFromURL(image_url));

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens FlashPictureActivity with "from" set to "FCM"; CLEAR_TOP
        // removes the activities above an existing instance.
        Intent intent = new Intent(this, FlashPictureActivity.class);
        intent.putExtra("from", "FCM");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pi;
        // Android 12 and later require a PendingIntent to state its mutability. The request code
        // is always 1 and the intent the same, so every notification shares one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The ID is 0 to 9, so a new notification that draws the same number as one still shown
        // replaces it.
        int notificationID = (int) (Math.random() * 10);

        // The channel ID must match the channel created below, or Android 8.0 and later will not
        // show the notification.
        Notification notification = new NotificationCompat.Builder(this, "02")
                .setSmallIcon(R.drawable.pic_push_notification_icon_orange)
                .setColor(ContextCompat.getColor(this, R.color.color_text_gold))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)//點擊Notification後自動消失
                .setSound(defaultSoundUri)
                .setContentIntent(pi)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCustomContentView(customLayout)
                .build();

        // Creating a channel that already exists leaves its sound, vibration and light settings as
        // first created, so changes here reach only fresh installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //設定通知等級
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("02", "推播通知", importance);//為了在8.0之後能夠再狀態列中將推播訊息顯示出來

            // Configure the notification channel.
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());//8.0之後的新屬性
            manager.createNotificationChannel(mChannel);
        }

        manager.notify(notificationID, notification);
    }

    /**
     * Same as sendCustomNotification, but without the custom layout or image download.
     */
    private void sendDefaultNotification(String title, String msg) {

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, FlashPictureActivity.class);
        intent.putExtra("from", "FCM");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int notificationID = (int) (Math.random() * 10);

        Notification notification = new NotificationCompat.Builder(this, "02")
                .setSmallIcon(R.drawable.pic_push_notification_icon_orange)
                .setColor(ContextCompat.getColor(this, R.color.color_text_gold))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)//點擊Notification後自動消失
                .setSound(defaultSoundUri)
                .setContentIntent(pi)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //設定通知等級
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("02", "推播通知", importance);//為了在8.0之後能夠再狀態列中將推播訊息顯示出來

            // Configure the notification channel.
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());//8.0之後的新屬性
            manager.createNotificationChannel(mChannel);
        }

        manager.notify(notificationID, notification);
    }

    /**
     * Downloads and decodes an image on the calling thread. It returns null on any IOException,
     * including a malformed URL, and also when BitmapFactory cannot decode the data. The stream is
     * closed by try-with-resources, and the connection is disconnected in finally.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                Bitmap mBitmap = BitmapFactory.decodeStream(input);
                return mBitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
