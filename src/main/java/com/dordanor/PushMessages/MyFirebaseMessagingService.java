/*
 * Turns Firebase push traffic into app behaviour. onNewToken hands each new registration token to
 * the CloudUploader singleton when one exists. onMessageReceived merges the notification payload
 * with the data map, asks the cloud layer to refresh server notifications, and then either drops
 * the message or posts it through showNotification. The tap target comes from createOpenIntent,
 * which prefers an activity of this app for the message's url. The mute choice is one boolean in
 * the default user prefs, read and written by the two static methods.
 */
package com.dordanor.PushMessages;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.R;
import com.dordanor.Views.StyleGuide;

import java.util.Map;

/**
 * Receives Firebase push messages: a new token is registered with the server, and a message is
 * shown as a system notification unless the user turned push notifications off in the settings.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "FirebaseMessaging";
    /**
     * Key in the default user prefs; a missing key reads as false, so pushes stay on until the
     * user turns them off.
     */
    private static final String PREF_PUSH_DISABLED = "PushDisabled";
    /**
     * Every notification is posted to this one channel on Android 8 and later.
     */
    private static final String CHANNEL_ID = "dordanor_push";

    /**
     * Whether the user turned push notifications off (Settings > Push notifications).
     */
    public static boolean getPushDisabled() {
        return Library.getDefaultUserPrefs().getBoolean(PREF_PUSH_DISABLED, false);
    }

    /**
     * Turns push notifications off or on; the choice is kept across launches.
     */
    public static void setPushDisabled(boolean disabled) {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        prefs.put(PREF_PUSH_DISABLED, disabled);
        prefs.flush();
        EventLogger.logEvent(disabled ? "PUSH_DISABLED" : "PUSH_ENABLED");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        EventLogger.logEvent("PUSH_NEW_TOKEN");
        CloudUploader cloud = CloudUploader.getInstance();
        // getInstance can return null when the service runs before the cloud layer is up; the
        // token is then only logged as unregistered, and nothing here retries it.
        if (cloud != null) {
            cloud.registerFCMToken(token);
        } else {
            Log.w(LOG_TAG, "Cloud not ready, token not registered");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        String title = null;
        String body = null;
        // Title and body from the notification payload win; the data map's "title" and "body" keys
        // fill only what is still null or empty. For example, notification {title "Hi"} with data
        // {body "New photos"} gives title "Hi" and body "New photos".
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        if (TextUtils.isEmpty(title)) {
            title = data.get("title");
        }
        if (TextUtils.isEmpty(body)) {
            body = data.get("body");
        }
        String url = data.get("url");

        // A push usually comes with a new entry in the notification center
        CloudUploader cloud = CloudUploader.getInstance();
        // The refresh comes before the mute check, so the in-app notification list is updated even
        // when pushes are turned off.
        if (cloud != null) {
            cloud.pullNotificationsFromServer();
        }

        if (getPushDisabled()) {
            EventLogger.logEvent("PUSH_RECEIVED_DISABLED");
            return;
        }
        // A message with neither text shows nothing; one with only a body gets the app's localized
        // name as its title.
        if (TextUtils.isEmpty(body) && TextUtils.isEmpty(title)) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            title = Application.getLocalizedName();
        }

        // HasURL is logged as 1 or 0 depending on whether the data map held a "url" key.
        EventLogger.logEvent("PUSH_RECEIVED", "HasURL", url != null ? 1 : 0);
        showNotification(this, title, body, url);
    }

    private static void showNotification(Context context, String title, String body, String url) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Channels exist only from Android 8; creating a channel whose id already exists keeps the
        // existing one, so doing it for each message is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, Application.getLocalizedName(), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so older systems get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, createOpenIntent(context, url), flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setColor(StyleGuide.COLOR.PRIMARY)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Masking with 0x7fffffff keeps the id non-negative. A time-based id gives each message
        // its own notification rather than replacing the last one; two messages in the same
        // millisecond share an id.
        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), builder.build());
    }

    /**
     * A message with a url opens it inside the app (deep links such as dordanor://...); otherwise,
     * or when nothing in the app handles it, the app is just brought up.
     */
    private static Intent createOpenIntent(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // setPackage limits the match to this app's own activities, so a url nothing here
            // handles is not sent to another app; resolveActivity returns null in that case and
            // the code falls through to launching the app.
            viewIntent.setPackage(context.getPackageName());
            if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                // The intent is started from a notification, outside any activity's task, so it
                // needs FLAG_ACTIVITY_NEW_TASK.
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return viewIntent;
            }
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; a bare
        // ACTION_MAIN limited to this package is used instead.
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setPackage(context.getPackageName());
        }
        // With CLEAR_TOP, an instance of the launched activity already in the task is brought
        // forward, and the activities above it are closed.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return launchIntent;
    }
}
