/*
 * Turns Firebase Cloud Messaging data messages into local notifications and keeps the server's
 * copy of this device's messaging token current. onMessageReceived routes on the "cmd" key to the
 * auth, news or cancel handlers. Token updates go through a BackendWorker whose callback opens a
 * ConditionVariable, so callers can wait for the answer. Auth notifications share one fixed id, so
 * a new one replaces the old; news notifications get their own ids. On Android 8 and later,
 * createNotificationChannels must run before posting, because both builders name those channel
 * ids.
 */
package com.melvotix.vivokeyapp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmMessageListenerService extends FirebaseMessagingService {
    public static final String TAG = "FMCLS";

    public static final String CHANNEL_ID_AUTH = "Auth";
    public static final String CHANNEL_ID_NEWS = "News";

    public static final int NEWS_PREVIEW = 2;
    public static final int AUTH_NEW_AUTH = 1;

    /**
     * Offset added to the id in a news message so that news ids sit above the fixed auth id; news
     * id 5 is posted as 105.
     */
    public static final int NEWS_BASE_ID = 100;

    public FcmMessageListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            if (!data.containsKey("cmd")) {
                // Bad message.
                return;
            }
            // The default branch sits in the middle of the switch, but Java still reaches it only
            // when no case matches.
            switch (data.get("cmd")) {
                case "auth":
                    Log.d(TAG, "Got auth notification " + data.toString());
                    // Each field is passed as text and may be null; only id must parse, because
                    // showAuthNotification turns it into an int.
                    showAuthNotification(data.get("auth"), data.get("id"), data.get("challenge_message"), data.get("requestedByName"), data.get("requestedByLogo"), data.get("user_app"), data.get("description"));
                    break;
                default:
                    Log.d(TAG, "Message data unrecognised: " + data);
                    break;
                case "news":
                    Log.d(TAG, "Got FCM news");
                    // A missing or non-numeric id throws NumberFormatException here.
                    showNewsNotification(this, data.get("title"), Integer.parseInt(data.get("id")) + NEWS_BASE_ID, data.get("message"), data.get("url"));
                    break;
                case "cancel_auth":
                    Log.d(TAG, "Got auth cancellation");
                    // Clears whatever auth notification is showing; the message does not say which
                    // one.
                    clearAuthNotification(this, null);
                    break;
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        VivoPrefs prefs = VivoPrefs.get(this);
        BackendWorker backendWorker = new BackendWorker(this, prefs.getServer(), prefs.getTrustAllCerts(), prefs.getOrCreateAppId());
        backendWorker.setDaemon(true);
        backendWorker.start();
        // Block until the server has answered the update.
        updateServerFcmToken(token, prefs, backendWorker, true);
    }

    /**
     * Asks Firebase for the current token and sends it without waiting for the server. If Firebase
     * fails, nothing is sent.
     */
    public static void updateServerFcmTokenManualAsync(final Activity activity, final VivoPrefs prefs, final BackendWorker backendWorker) {
        Log.d(TAG, "Attempting FCM token refresh.");

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d(TAG, "Couldn't get current token.");
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        updateServerFcmToken(token, prefs, backendWorker, false);
                    }
                });
    }

    /**
     * Sends the token to the server. Only a success stores it in prefs as the server's copy, so
     * after a failure the old stored value remains. With waitForServer true the calling thread
     * blocks until either callback opens cv; with false the method returns at once.
     */
    public static void updateServerFcmToken(final String currentToken, final VivoPrefs prefs, final BackendWorker backendWorker, boolean waitForServer) {
        if (currentToken == null) {
            Log.d(TAG, "FCM: Current token is null, not updating.");
            return;
        }

        // A new ConditionVariable starts closed, so block() waits for the first open().
        final ConditionVariable cv = new ConditionVariable();

        backendWorker.registerFcmDeviceId(currentToken, new BackendWorker.BooleanResponse() {
            @Override
            public void failure(String message, String code) {
                Log.d(TAG, "Server FCM update failure");
                cv.open();
            }

            @Override
            public void success(String message) {
                Log.d(TAG, "Server FCM token updated OK");
                prefs.setServerFcmToken(currentToken);
                cv.open();
            }
        });
        if (waitForServer) {
            cv.block();
        }
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Records the request id in prefs, builds a tap intent back to MainActivity that carries every
     * field as an extra, then replaces any current auth notification. A non-numeric requestId
     * throws before anything is posted.
     */
    private void showAuthNotification(String authCode, String requestId, String challengeMessage, String requestedByName, String requestedByLogo, String isUserApp, String description) {
        int requestIdInt = Integer.parseInt(requestId);

        VivoPrefs.get(this).setCurrentAuthNotification(requestIdInt);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("auth", authCode);
        intent.putExtra("challengeMessage", challengeMessage);
        intent.putExtra("description", description);
        intent.putExtra("id", requestIdInt);
        intent.putExtra("requestedByLogo", requestedByLogo);
        intent.putExtra("requestedByName", requestedByName);
        intent.putExtra("user_app", isUserApp);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent for this same
        // activity, so a tap always opens with the newest request's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID_AUTH)
                        .setSmallIcon(R.mipmap.ic_small)
                        .setContentTitle(requestedByName)
                        .setContentText(challengeMessage)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // First just in case.
        clearAuthNotification(this, null);

        NotificationManager notificationManager = getNotificationManager(this);

        // getSystemService can return null; in that case no notification is posted.
        if (notificationManager != null) {
            notificationManager.notify(AUTH_NEW_AUTH, notificationBuilder.build());
            Log.d(TAG, "Auth notification set");
        }
    }

    /**
     * Cancels the single fixed auth id, so the result is the same for any auth value, including
     * null.
     */
    public static void clearAuthNotification(Context context, Auth auth) {
        Log.d(TAG, "Clearing auth notification");
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            notificationManager.cancel(AUTH_NEW_AUTH);
        }
    }

    /**
     * A tap action is attached only for a non-empty URL, which it opens with ACTION_VIEW. Posting
     * again with the same newsId replaces that notification.
     */
    public static void showNewsNotification(Context context, String title, int newsId, String body, String openIntentString) {

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID_NEWS)
                        .setSmallIcon(R.mipmap.ic_small)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true);

        if (openIntentString != null && !openIntentString.equals("")) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(openIntentString)), PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager != null) {
            notificationManager.notify(newsId, notificationBuilder.build());
            Log.d(TAG, "News notification set");
        }
    }

    /**
     * Runs only on Android 8 and later, where channels exist. Auth requests get high importance
     * and news gets default importance. Creating a channel again with the same id is allowed and
     * keeps any settings the user changed.
     */
    static void createNotificationChannels(Activity activity) {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager(activity);
            if (notificationManager != null) {
                NotificationChannel authChannel = new NotificationChannel(FcmMessageListenerService.CHANNEL_ID_AUTH,
                        activity.getString(R.string.auth_notification_channel_name),
                        NotificationManager.IMPORTANCE_HIGH);
                authChannel.setDescription(activity.getString(R.string.auth_notification_channel_description));
                notificationManager.createNotificationChannel(authChannel);

                NotificationChannel newsChannel = new NotificationChannel(FcmMessageListenerService.CHANNEL_ID_NEWS,
                        activity.getString(R.string.news_notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                newsChannel.setDescription(activity.getString(R.string.news_notification_channel_description));
                notificationManager.createNotificationChannel(newsChannel);
            }
            Log.d(TAG, "notification channels created");
        }
    }
}
