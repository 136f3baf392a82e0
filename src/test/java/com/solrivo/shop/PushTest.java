/*
 * Delivers messages to the app's FirebaseMessagingService and opens MainActivity as a notification
 * tap would. The tests check what is saved, broadcast, posted and reported. A loopback HTTP server
 * started before each test serves as the push server, through Constants.PUSH_SERVER_URL, and as
 * the image host, answering every path with the app's push icon. Open reports arrive from other
 * threads, so tests wait on the requests queue with a timeout.
 */
package com.solrivo.shop;

import static com.solrivo.shop.MainActivityTest.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.solrivo.shop.FCM.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /** What the loopback server (the push server and the image host) received: "METHOD /path?query". */
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    HttpServer server;
    String base;

    @Before
    public void startServer() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/push_icon.png"));
        // Port 0 picks a free port, and the chosen one is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets a 200 with the PNG, so any image_url under base yields a real picture.
        // The request is queued only after the exchange is closed, which is another reason tests
        // poll with a timeout.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // This sends open reports to this server. The field is static, so each test's @Before
        // overwrites the previous port.
        Constants.PUSH_SERVER_URL = base;
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * Calls onMessageReceived directly on a created service and requires exactly one posted
     * notification, so it suits tests that send a single message.
     */
    Notification receive(Bundle message) {
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * A PendingIntent can hold several intents; the last is the activity the tap shows.
     */
    Intent tapOf(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /**
     * A notification-type payload: title and body come from the nested notification bundle, while
     * site, msgSno and image_url sit at the top level.
     */
    @Test
    public void notificationMessageIsStoredCountedAndPostedWithItsPicture() {
        Bundle shown = new Bundle();
        shown.putString("title", "세일");
        shown.putString("body", "오늘만 50%");
        Bundle message = new Bundle();
        message.putBundle("notification", shown);
        message.putString("site", MAIN + "/sale");
        message.putString("msgSno", "12");
        message.putString("image_url", base + "/sale.png");
        Notification notification = receive(message);

        assertEquals("세일", prefs.getString("title", ""));
        assertEquals("오늘만 50%", prefs.getString("push_message", ""));
        assertEquals(MAIN + "/sale", prefs.getString("push_gotosite", ""));
        // The badge count starts at 0 in fresh preferences, so one message makes it 1. The count
        // is also broadcast with MainActivity's class name.
        assertEquals(1, prefs.getInt("badgecount", 0));
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("세일", notification.extras.getString(Notification.EXTRA_TITLE));
        // The picture is fetched from image_url on the loopback server.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        Intent tap = tapOf(notification);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("isBranch", false));
        assertEquals(MAIN + "/sale", tap.getStringExtra("gotoUrl"));
        assertEquals("12", tap.getStringExtra("msgSno"));
        // This payload shape is tagged with the APIS sender, and the open tests show that the
        // sender changes how the open is reported.
        assertEquals(Constants.PUSH_SENDER_SOLRIVO_APIS, tap.getStringExtra("sender"));
    }

    /**
     * A data-only payload carries everything as one JSON string under data, with message in place
     * of body. A JSON null image_url yields no picture, and the sender is BRAIN.
     */
    @Test
    public void dataMessageIsReadFromItsJson() {
        Bundle message = new Bundle();
        message.putString("data", "{\"title\":\"입고\",\"message\":\"재입고 알림\",\"site\":\"" + MAIN
                + "/goods/9\",\"msgSno\":\"13\",\"image_url\":null}");
        Notification notification = receive(message);

        assertEquals("입고", prefs.getString("title", ""));
        assertEquals("재입고 알림", prefs.getString("push_message", ""));
        assertEquals("13", prefs.getString("msgSno", ""));
        // msgSno goes both to preferences and to a static field.
        assertEquals("13", Constants.PUSH_MSG_SNO);
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(Constants.PUSH_SENDER_SOLRIVO_BRAIN, tapOf(notification).getStringExtra("sender"));
    }

    /**
     * Two messages go through one service, and each tap must keep its own gotoUrl, so the second
     * notification's intent must not overwrite the first's extras. A set compares them regardless
     * of the order the notifications are listed in.
     */
    @Test
    public void eachNotificationOpensItsOwnPage() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        for (String page : new String[] {"/a", "/b"}) {
            Bundle message = new Bundle();
            message.putString("data", "{\"site\":\"" + MAIN + page + "\"}");
            service.onMessageReceived(new RemoteMessage(message));
        }
        Set<String> opened = new HashSet<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            opened.add(tapOf(notification).getStringExtra("gotoUrl"));
        }
        assertEquals(Set.of(MAIN + "/a", MAIN + "/b"), opened);
    }

    /**
     * Idling after setup runs anything the activity posted to the main thread before the test
     * inspects it.
     */
    Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The extras a push tap carries; msgSno 5 becomes message_id in the report.
     */
    Intent fromPush(String sender, String gotoUrl) {
        return new Intent(app, MainActivity.class).putExtra("isBranch", true).putExtra("sender", sender)
                .putExtra("gotoUrl", gotoUrl).putExtra("msgSno", "5");
    }

    /**
     * An APIS push reports the open with PATCH /push/open, using msgSno as message_id and
     * tokenSnoV2 as token_id. Because gotoUrl is on the shop's host, it loads in the main WebView.
     */
    @Test
    public void openedFromAPushReportsTheOpenAndShowsItsPage() throws Exception {
        prefs.edit().putString("tokenSnoV2", "77").commit();
        Activity activity = open(fromPush(Constants.PUSH_SENDER_SOLRIVO_APIS, MAIN + "/sale"));
        assertEquals("PATCH /push/open?message_id=5&token_id=77", requests.poll(5, TimeUnit.SECONDS));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(MAIN + "/sale", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The BRAIN sender reports the same way and also uses tokenSnoV2 (78, not tokenSno 31). A
     * gotoUrl on another host opens WebviewActivity instead.
     */
    @Test
    public void eachSenderReportsItsWayAndOtherHostsOpenInTheWebScreen() throws Exception {
        prefs.edit().putString("tokenSnoV2", "78").putString("tokenSno", "31").commit();
        Activity activity = open(fromPush(Constants.PUSH_SENDER_SOLRIVO_BRAIN, "https://brand.example/event"));
        assertEquals("PATCH /push/open?message_id=5&token_id=78", requests.poll(5, TimeUnit.SECONDS));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://brand.example/event", web.getStringExtra("gotoUrl"));

        // A GODO push sends nothing to the push server; an empty poll after 1 s checks this.
        open(fromPush(Constants.PUSH_SENDER_SOLRIVO_GODO, MAIN));
        assertNull("the shop's own report, not the push server", requests.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Without isBranch, the intent carries site and msgSno directly. The report then uses a
     * messaging token fetched at that moment, the token is saved, and the site opens in
     * WebviewActivity.
     */
    @Test
    public void openedFromAnotherPushServiceReportsWithAFetchedToken() throws Exception {
        Activity activity = open(new Intent(app, MainActivity.class).putExtra("msgSno", "9")
                .putExtra("site", "https://brand.example/p"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("PATCH /push/open?message_id=9&token_id=" + token, requests.poll(5, TimeUnit.SECONDS));
        assertEquals(token, prefs.getString("token", ""));
        assertEquals("https://brand.example/p", shadowOf(activity).getNextStartedActivity().getStringExtra("gotoUrl"));

        // Without msgSno, nothing is reported and only the splash starts. The 500 ms poll gives a
        // late request time to show up.
        activity = open(new Intent(app, MainActivity.class).putExtra("site", "https://brand.example/p"));
        assertEquals("no msgSno: only the splash", SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
    }
}
