/*
 * Drives MainActivity through Robolectric and checks what users and the shop's pages see: splash
 * and WebView setup, progress and error views, page dialogs, file picking, link routing, back
 * handling, the review popup and the JavaScript bridge. Every test launches through launch(),
 * which also reports the first page as started so that the bridge accepts calls. js() then calls a
 * bridge method by name and runs the main looper, so posted work has happened before the asserts.
 * Tests seed the app's default preferences before launching and read back what the app saved.
 */
package com.solrivo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The shop's main page: a plain launch loads it, and links or pages on this host are treated
     * as the app's own site.
     */
    static final String MAIN = "https://m.store.example";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences the activity reads and writes, so values put here
     * before launch() steer it, and values it saves can be checked here.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    MainActivity activity;
    WebView webView;

    /**
     * setup() runs create, start and resume.
     */
    MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
        // Robolectric's WebView never reports page events itself, so onPageStarted is called by
        // hand with the URL just loaded. The login test shows that a page from another host gets
        // no bridge, so without this step the bridge would ignore every js() call.
        client().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        return activity;
    }

    MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    /**
     * Idling the main looper lets work the bridge posted to the main thread run before the caller
     * asserts; otherBridgeCommands shows that nothing is evaluated until then.
     */
    void js(String method, String... args) throws Exception {
        call(method, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the page's bridge as the WebView would: the object registered as "jsBridge", by name. */
    void call(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("jsBridge");
        // Every bridge method takes only Strings, so the parameter types are args.length copies of
        // String.class. getMethod sees only public methods and throws NoSuchMethodException on a
        // wrong name or argument count.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        // This lets invoke reach the method even when the bridge's own class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    /**
     * The launcher entry is MainActivity itself, and it starts SplashActivity on top. The splash
     * must still be open at first and finishing after 2 s, while the WebView holds the main page.
     */
    @Test
    public void launchShowsSplashThenLoadsTheShopWithBridge() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        launch(launcher);

        assertTrue(app instanceof MainApplication);
        Intent splashIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());

        // The WebView must be set up as WebviewActivity's is: JavaScript on, the user agent ending
        // in " inApp-android", mixed content in compatibility mode, and the bridge registered as
        // jsBridge.
        assertEquals(MAIN, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" inApp-android"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        assertNotNull(shadowOf(webView).getJavascriptInterface("jsBridge"));
        // Launching also subscribes messaging to the android_solrivo topic.
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.contains("android_solrivo"));
    }

    /**
     * The spinner is shown by onPageStarted or the bridge's startLoading, and hidden by
     * onPageFinished or stopLoading.
     */
    @Test
    public void progressShowsWhileAPageLoads() throws Exception {
        launch();
        View progress = activity.findViewById(R.id.progress_circular);
        client().onPageStarted(webView, MAIN, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client().onPageFinished(webView, MAIN);
        assertEquals(View.GONE, progress.getVisibility());

        js("startLoading");
        assertEquals(View.VISIBLE, progress.getVisibility());
        js("stopLoading");
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * Retry reloads only after a load error. An error followed by onPageFinished shows the error
     * layout, and the next clean onPageFinished hides it.
     */
    @Test
    public void loadErrorShowsRetryWhichReloadsAndHidesAfterACleanLoad() {
        launch();
        View error = activity.findViewById(R.id.lLayoutRequestError);
        View retry = activity.findViewById(R.id.btnRetry);
        assertEquals(View.GONE, error.getVisibility());
        retry.performClick();
        // Counting reloads proves the click did nothing while no error was recorded.
        assertEquals("no reload without an error", 0, shadowOf(webView).getReloadInvocations());

        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", MAIN);
        client().onPageFinished(webView, MAIN);
        assertEquals(View.VISIBLE, error.getVisibility());
        retry.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client().onPageFinished(webView, MAIN);
        // Running 300 ms of the main looper lets a hide that is posted or delayed run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, error.getVisibility());
    }

    /**
     * Page dialog text is split on ':' into title, message, positive label and negative label.
     * With a single part, the buttons fall back to 확인 and 취소.
     */
    @Test
    public void pageAlertsAndConfirmsParseTitleAndButtons() {
        launch();
        boolean[] confirmed = new boolean[1];
        // A one-element array lets the lambda record that the result completed.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        chrome().onJsConfirm(webView, MAIN, "삭제:내용:삭제하기:그만두기", result);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("삭제", shadowOf(dialog).getTitle());
        assertEquals("내용", shadowOf(dialog).getMessage());
        assertEquals("삭제하기", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("그만두기", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The negative button must cancel the page's JsResult; idle flushes anything the click
        // posted before the check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());

        chrome().onJsConfirm(webView, MAIN, "안내", new JsResult(r -> { }));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("확인", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("취소", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        // onJsAlert uses the same split, but with only a positive button.
        chrome().onJsAlert(webView, MAIN, "알림:저장했습니다:좋아요", result);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("알림", shadowOf(dialog).getTitle());
        assertEquals("저장했습니다", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    /** The phone's WebView provider, which Robolectric lacks, turns a picker's result into the page's Uris. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Follows the platform's rule: one Uri when the picker returned RESULT_OK with data,
         * otherwise null, which the page's callback takes as a cancelled pick.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    /**
     * Three picks share one callback: a gallery pick hands over the picked Uri, a capture hands
     * over the content Uri given to the camera as EXTRA_OUTPUT, and a cancel hands over null.
     */
    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsThePickedOrCameraUriOrNullToThePage() {
        launch();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;

        chrome().onShowFileChooser(webView, callback, params(false));
        // With capture off, the activity must start, for a result, a chooser wrapping ACTION_PICK.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, got[0][0]);

        chrome().onShowFileChooser(webView, callback, params(true));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The camera returns null data, so the shadow's parseResult would give null. The Uri
        // delivered therefore has to be the one the activity passed as EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), got[0][0]);

        chrome().onShowFileChooser(webView, callback, params(false));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    /**
     * Minimal params for a single image pick. createIntent returns null, so the intents checked
     * above are built by the activity and not taken from these params.
     */
    static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * shouldOverrideUrlLoading returns false for the shop's own pages and for javascript: URLs,
     * leaving them to the WebView. It returns true for URLs it hands to other apps.
     */
    @Test
    public void linksStayOnTheWebOrLeaveForAppsStoreAndViewers() {
        launch();
        // This drains the splash start, so later getNextStartedActivity calls see only what link
        // handling started.
        shadowOf(activity).getNextStartedActivity();
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://m.store.example/goods/1"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "javascript:void(0)"));

        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:0212345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // An intent: URL is parsed into an Intent. The package is kept, the component the URL
        // names is dropped, and CATEGORY_BROWSABLE is added before the intent is started.
        String intentUrl = "intent://pay#Intent;scheme=payapp;package=com.example.pay;component=com.example.pay/.Admin;end";
        assertTrue(client().shouldOverrideUrlLoading(webView, intentUrl));
        Intent payApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.pay", payApp.getPackage());
        assertNull("a page picks no component", payApp.getComponent());
        assertTrue(payApp.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Once the payment app no longer resolves, the same URL must fall back to the store page
        // for the package named in the URL.
        onlyTheStoreIsInstalled(app, "market://details?id=com.example.pay");
        assertTrue(client().shouldOverrideUrlLoading(webView, intentUrl));
        assertEquals("market://details?id=com.example.pay", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** From now on an activity starts only if it resolves: just the store's page for the given URL does. */
    static void onlyTheStoreIsInstalled(Application app, String storeUrl) {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for any started
        // intent that has no matching resolve info.
        shadowOf(app).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        // The store page resolves only for an ACTION_VIEW intent with exactly this data Uri.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)), store);
    }

    /**
     * chooseReview 2 is the answer the reject button saves, so the review popup stays away and
     * back reaches the exit prompt.
     */
    @Test
    public void backGoesBackThenHomeThenAsksToPressAgainAndExits() {
        prefs.edit().putInt("chooseReview", 2).commit();
        launch();
        shadowOf(webView).pushEntryToHistory(MAIN);
        shadowOf(webView).pushEntryToHistory(MAIN + "/goods/1");
        webView.loadUrl(MAIN + "/goods/1");
        // Back with history steps the WebView back and consumes the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(MAIN, webView.getUrl());

        // Back on the main page first only shows the exit toast. The second back kills the process
        // once the main looper has run for 200 ms.
        activity.onBackPressed();
        assertEquals("뒤로 버튼을 한번 더 누르면 종료됩니다", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * A push-opened page with no history does not close on back: it loads the main page and clears
     * the history.
     */
    @Test
    public void backOnAPushPageWithoutHistoryGoesToTheMainPage() {
        launch(new Intent(app, MainActivity.class).putExtra("isBranch", true)
                .putExtra("sender", "").putExtra("gotoUrl", MAIN + "/event/3"));
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(MAIN, webView.getUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    /**
     * Launches a fresh activity, presses back once, and returns the review dialog only if it is
     * showing, so callers can assert that the popup was held back. Preferences persist across
     * calls within one test, and the answer checks rely on that.
     */
    Dialog backToReviewPopup() {
        launch();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Write saves writeReview true and chooseReview 3, then opens WebviewActivity on the app's
     * store page. A later back shows no popup.
     */
    @Test
    public void reviewPopupWriteStoresTheAnswerAndOpensTheStorePage() {
        Dialog dialog = backToReviewPopup();
        // This drains the splash start, so the next started activity is the store page.
        shadowOf(activity).getNextStartedActivity();
        dialog.findViewById(R.id.btn_write_review).performClick();
        assertTrue(prefs.getBoolean("writeReview", false));
        assertEquals(3, prefs.getInt("chooseReview", 0));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=com.solrivo.shop", store.getStringExtra("gotoUrl"));
        assertNull("answered: no popup", backToReviewPopup());
    }

    /**
     * Later saves today's date as yyyy-MM-dd and chooseReview 1, and holds the popup back for that
     * day. After the date is moved into the past the popup shows again, and reject saves
     * chooseReview 2 and holds it back again.
     */
    @Test
    public void reviewPopupLaterWaitsForAnotherDayAndNeverStopsIt() {
        backToReviewPopup().findViewById(R.id.btn_delay_review).performClick();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, prefs.getString("delayReviewDt", ""));
        assertEquals(1, prefs.getInt("chooseReview", 0));
        assertNull("later, today", backToReviewPopup());

        prefs.edit().putString("delayReviewDt", "2020-01-01").commit();
        backToReviewPopup().findViewById(R.id.btn_reject_review).performClick();
        assertEquals(2, prefs.getInt("chooseReview", 0));
        assertNull("never", backToReviewPopup());
    }

    /**
     * login:<memNo> saves the member number and the current messaging token, then calls the page's
     * saveToken with both; the last argument is empty.
     */
    @Test
    public void loginStoresMemberAndTokenAndHandsThemToThePage() throws Exception {
        launch();
        js("invokeAction", "login:M100");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("M100", prefs.getString("memNo", ""));
        assertEquals(token, prefs.getString("token", ""));
        assertEquals("saveToken('android', 'M100','" + token + "','');", shadowOf(webView).getLastEvaluatedJavascript());

        // Reporting a page from another host as started turns the bridge off, so the second login
        // must change nothing.
        client().onPageStarted(webView, "https://other.example/login", null);
        js("invokeAction", "login:M200");
        assertEquals("another site's page has no bridge", "M100", prefs.getString("memNo", ""));
    }

    @Test
    public void otherBridgeCommands() throws Exception {
        prefs.edit().putString("userid", "kim").putString("username", "Kim").commit();
        launch();
        // Calls the bridge from a worker thread, as the WebView does. The evaluated script must
        // wait until the main looper runs, which proves the bridge posts its WebView calls to the
        // main thread.
        Thread bridgeThread = new Thread(() -> {
            try {
                call("invokeAction", "getid");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        assertNull("the WebView is called on its own thread only", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SetID('kim', 'Kim');", shadowOf(webView).getLastEvaluatedJavascript());
        // logout stores an empty userid rather than removing it, since the null default is not
        // returned.
        js("invokeAction", "logout");
        assertEquals("", prefs.getString("userid", null));

        js("invokeAction", "debug:hello");
        assertEquals("DEBUG : hello", ShadowToast.getTextOfLatestToast());
        // An empty debug payload shows a placeholder instead of an empty toast.
        js("invokeAction", "debug:");
        assertEquals("DEBUG : (내용없음)", ShadowToast.getTextOfLatestToast());

        // petInfo fields are split on '#' in the order type, kind, name, birth, and logged under
        // the JSBRIDGE tag.
        js("invokeAction", "petInfo:dog#poodle#Coco#2020-05-01");
        assertTrue(ShadowLog.getLogsForTag("JSBRIDGE").stream().anyMatch(l -> l.msg.contains(
                "petType : dog // petKind : poodle // petName : Coco // petBirth : 2020-05-01")));

        // Both token serials are saved to preferences and mirrored into the static fields in
        // Constants.
        js("invokeAction", "tokenSno:41");
        js("invokeAction", "tokenSnoV2:42");
        assertEquals("41", prefs.getString("tokenSno", ""));
        assertEquals("42", prefs.getString("tokenSnoV2", ""));
        assertEquals("41", Constants.PUSH_TOKEN_SNO);
        assertEquals("42", Constants.PUSH_TOKEN_SNO_V2);
    }

    /**
     * logEvent takes an event name and a JSON object; its string values become the event's Bundle
     * parameters.
     */
    @Test
    public void pageEventsReachAnalytics() throws Exception {
        launch();
        js("logEvent", "purchase", "{\"value\":\"3\"}");
        java.util.List<android.util.Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).loggedEvents;
        android.util.Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals("purchase", last.first);
        assertEquals("3", last.second.getString("value"));
    }
}
