/*
 * Receives Firebase Cloud Messaging pushes and turns either a notification payload or a JSON data
 * message into a title, body, image URL, target site and message number. onMessageReceived
 * extracts these fields, saves them to the default SharedPreferences, raises a stored badge
 * counter and broadcasts it, then calls sendPushNotification. That method downloads the optional
 * image through getBitmapfromUrl, wakes the screen briefly, makes sure the channel exists and
 * posts a notification that opens MainActivity. The extracted site, and in the data path the
 * message number, are also copied into static fields of Constants.
 */
package com.solrivo.shop.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.solrivo.shop.Constants;
import com.solrivo.shop.MainActivity;
import com.solrivo.shop.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";
    boolean isError = false;
    String eMessage = "";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Notification messages are
        // only received here in onMessageReceived when the app is in the foreground. When the app is in the
        // background an automatically generated notification is displayed.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload. > 일반 디버깅
        try {
            // All fields start empty, so absent keys are stored and passed on as empty strings.
            // sendPushNotification depends on image_url being non-null, because it calls equals on
            // it.
            String title = "";
            String content = "";
            String goto_site = "";
            String image_url = "";
            String msgSno = "";
            String sender = "";

            // A message with a notification payload is tagged PUSH_SENDER_SOLRIVO_APIS. Any
            // message without one is treated as the JSON data format handled below and tagged
            // PUSH_SENDER_SOLRIVO_BRAIN.
            if(remoteMessage.getNotification() != null) // FIREBASE 푸쉬
            {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                title = remoteMessage.getNotification().getTitle();
                content = remoteMessage.getNotification().getBody();
                sender = Constants.PUSH_SENDER_SOLRIVO_APIS;

                // goto_site 정보가 넘어올경우 값 설정
                if(remoteMessage.getData().get("site") != null) {
                    // In this branch only site is mirrored into Constants; msgSno stays local,
                    // while the data branch writes both.
                    goto_site = remoteMessage.getData().get("site");
                    Constants.PUSH_SITE = remoteMessage.getData().get("site");
                }
                // image_url 정보가 넘어올경우 값 설정
                if(remoteMessage.getData().get("image_url") != null) {
                    image_url = remoteMessage.getData().get("image_url");
                }
                // msgSno 정보가 넘어올경우 값 설정
                if(remoteMessage.getData().get("msgSno") != null) {
                    msgSno = remoteMessage.getData().get("msgSno");
                }
                Log.d("SOLRIVO_PUSH", "FIREBASE > TITLE : " + title + " // CONTENT : " + content + " // GOTO_SITE : " + goto_site + " // IMAGE_URL :" + image_url + " // MSGSNO : " + msgSno + " // SENDER : " + sender);

            } else{ // 데이터 메시지
                // The whole payload arrives as one JSON string under the data key. Unparsable JSON
                // throws JSONException, which the outer catch only logs, so nothing is saved or
                // shown.
                Log.d(TAG, "Message Notification = NULL > Body: " + remoteMessage.getData());

                // BRAIN API 전용 발송용
                JSONObject jsonData = new JSONObject(remoteMessage.getData().get("data"));

                sender = Constants.PUSH_SENDER_SOLRIVO_BRAIN;
                title = "";
                content = "";
                // JSONObject.NULL compares equal to null, so a key holding JSON null is skipped
                // and keeps its empty default; for example {"title":null} leaves title as "". A
                // non-string value fails the String cast and ends in the outer catch.
                if(jsonData.has("image_url") && !jsonData.get("image_url").equals(null)) { image_url = (String) jsonData.get("image_url"); }
                if(jsonData.has("title") && !jsonData.get("title").equals(null)) { title = (String) jsonData.get("title"); }
                if(jsonData.has("message") && !jsonData.get("message").equals(null)) { content = (String) jsonData.get("message"); }

                // goto_site 정보가 넘어올경우 값 설정
                if(jsonData.has("site") && !jsonData.get("site").equals(null)) {
                    goto_site = (String) jsonData.get("site");
                    Constants.PUSH_SITE = (String) jsonData.get("site");
                }
                // msgSno 정보가 넘어올경우 값 설정
                if(jsonData.has("msgSno") && !jsonData.get("msgSno").equals(null)) {
                    msgSno = (String) jsonData.get("msgSno");
                    Constants.PUSH_MSG_SNO = (String) jsonData.get("msgSno");
                }
                Log.d("SOLRIVO_PUSH", "PHP > TITLE : " + title + " // CONTENT : " + content + " // GOTO_SITE : " + goto_site + " // IMAGE_URL :" + image_url + " // MSGSNO : " + msgSno + " // SENDER : " + sender);
            }

            // 푸시 데이터 Preferences 저장
            final SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // These writes overwrite the previous push's values under fixed keys, so only the
            // latest message is kept. commit writes synchronously, so the values are on disk
            // before the notification is posted.
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("title", title); // push_title
            editor.putString("push_message", content); // push_message
            editor.putString("push_imageurl", image_url); // push_imageurl
            editor.putString("push_gotosite", goto_site); // push_gotosite
            editor.putString("msgSno", msgSno); // msg_sno
            editor.commit();

            Log.d("SOLRIVO_PUSH", "TEST2 > TITLE : " + title + " // CONTENT : " + content + " // GOTO_SITE : " + goto_site + " // IMAGE_URL :" + image_url + " // MSGSNO : " + msgSno);

            // Message Number 처리 로직
            try {
                // Example: a stored count of 3 becomes 4 and is then saved and broadcast. The
                // clamp sets any result below 1 to 0, which only a stored negative value or a
                // wraparound past Integer.MAX_VALUE can produce. Any failure in this badge step is
                // swallowed, so the notification is still posted.
                int cnt = _sharedPreferences.getInt("badgecount", 0) + 1; // 메시지 횟수 1회 추가

                // 2. 수 설정 및 Preferences 설정 업데이트
                cnt = (cnt < 1)? 0 : cnt;
                editor.putInt("badgecount", cnt); // int Value
                editor.commit();
                // getLauncherClassName can return null, and that null is put into the extra
                // unchanged.
                String launcherclassname = getLauncherClassName(getApplicationContext());
                Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                badge.putExtra("badge_count_package_name", getApplicationContext().getPackageName());
                badge.putExtra("badge_count_class_name", launcherclassname);
                badge.putExtra("badge_count", cnt);
                sendBroadcast(badge);
                // END of Message Number 처리 로직


            } catch(Exception e){}

            // 3. PUSH MESSAGE 발송
            sendPushNotification(title, content ,image_url, goto_site, msgSno, sender);

        } catch(Exception e){
            Log.d("SOLRIVO_PUSH", "CATCH EXCEPTION : " + e.getMessage());
        }

        if(isError){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), FirebaseMessagingService.this.eMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Queries activities that answer ACTION_MAIN with the LAUNCHER category and returns the class
     * name of the first one whose package matches this app, compared case-insensitively. Returns
     * null when none matches.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM message title received.
     * @param message FCM message body received.
    **/
    private void sendPushNotification(String title, String message, String image_url, String goto_site, String msgSno, String sender) {
        // An exception at any step is printed and the notification is dropped.
        try{
            // Runs before anything is built and blocks until the download finishes or fails. An
            // empty image_url yields null, because the URL constructor rejects it.
            Bitmap bitmap = getBitmapfromUrl(image_url);
            System.out.println("received message : " + message);

            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP reuses a running MainActivity by clearing the activities above it. The
            // extras carry the push's target URL, message number and sender tag to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isBranch", true);
            intent.putExtra("isPush", true); // PUSH 호출시 해당 문구 PASS
            intent.putExtra("gotoUrl", goto_site);
            intent.putExtra("msgSno", msgSno);
            intent.putExtra("sender", sender);

            intent.setAction(Intent.ACTION_MAIN);
            System.out.println("[sendPushNotification] gotoUrl : " + goto_site);
            // This content intent is replaced further down by the task-stack PendingIntent, which
            // uses a request code unique to each notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            String channelId = getString(R.string.default_notification_channel_id);

            // BIGPICTURE 포멧일 경우
            NotificationCompat.Builder notificationBuilder;
            // The notification is text-only when no image URL was sent. Otherwise the big-picture
            // style is used, and if the download failed, the large icon and the picture are both
            // null.
            if(image_url.equals("")){
                 notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.drawable.push_icon)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setAutoCancel(true)
                                .setSound(soundUri)
                                .setLights(0xAD, 500, 2000)
                                .setContentIntent(pendingIntent);

            } else {
                notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.drawable.push_icon)
                                .setLargeIcon(bitmap)
                                .setStyle( new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                                .setContentTitle(title)
                                .setContentText(message)
                                .setAutoCancel(true)
                                .setSound(soundUri)
                                .setLights(0xAD, 500, 2000)
                                .setContentIntent(pendingIntent);

            }
            if(bitmap != null)
            {
                notificationBuilder.setStyle( new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // NOTIFICATION 전용 : WAKE LOCK 설정을 위해 POWER MANAGER 설정 및 전용 ID 생성
            int notificationId = new Random().nextInt(9999 - 1000) + 1000;
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The timed acquire
            // releases the lock by itself after 5000 ms, so no explicit release is needed.
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "FirebaseMsgService");
            wl.acquire(5000); // 5초 간 WAKE LOCK 설정

            // On Android 8.0 and later the channel must exist before notify is called. Creating it
            // again on every push with the same id leaves an existing channel's importance
            // unchanged.
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            // 푸시 딥링크 설정
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(intent);
            // notificationId falls in 1000..9998 (nextInt(8999) plus 1000) and serves as both the
            // request code and the notification id, so each push gets its own PendingIntent and
            // its own entry. With FLAG_UPDATE_CURRENT, a repeated id would overwrite the earlier
            // intent's extras and replace that notification.
            PendingIntent deepLinkPendingIntent =
                    stackBuilder.getPendingIntent(
                            notificationId,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            notificationBuilder.setContentIntent(deepLinkPendingIntent);
            // END OF 푸시 딥링크 설정

            notificationManager.notify(notificationId, notificationBuilder.build());
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Opens an HttpURLConnection and decodes the response body. Returns null for an empty or
     * malformed URL, a network error, or content that BitmapFactory cannot decode. The calling
     * thread blocks for the whole fetch.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
