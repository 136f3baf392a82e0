/*
 * Checks that WebviewActivity, opened with a gotoUrl extra, loads that page with the same WebView
 * settings as the main screen. It also checks that back, page dialogs and links follow the rules
 * MainActivityTest checks for MainActivity. The activity is built in field initializers, and JUnit
 * creates a new instance for every test, so each test gets a fresh activity.
 */
package com.solrivo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * A page on a host other than MainActivityTest.MAIN.
     */
    static final String PAGE = "https://brand.example/lookbook";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() runs create, start and resume, so the page is already loaded when a test method
     * starts.
     */
    final WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class,
            new Intent(app, WebviewActivity.class).putExtra("gotoUrl", PAGE)).setup().get();
    final WebView webView = activity.findViewById(R.id.webView);

    @Test
    public void loadsTheGivenPageAndGoesBackInHistory() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" inApp-android"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());

        // Two history entries give the back key somewhere to go: back must return to PAGE and
        // consume the key.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "/2");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGE, webView.getUrl());
    }

    @Test
    public void alertsConfirmsAndLinksFollowTheAppRules() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        JsResult result = new JsResult(r -> { });
        // Confirm text uses the title:message:positive:negative split. The negative button cancels
        // the result once the looper has run.
        chrome.onJsConfirm(webView, PAGE, "주문:내용:주문하기:닫기", result);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("주문", shadowOf(dialog).getTitle());
        assertEquals("내용", shadowOf(dialog).getMessage());
        assertEquals("주문하기", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
        // With two parts, the alert gets a title and a message, and its button falls back to 확인.
        chrome.onJsAlert(webView, PAGE, "알림:품절입니다", result);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("품절입니다", shadowOf(dialog).getMessage());
        assertEquals("확인", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A page on the same host stays in the WebView. A mailto: link is handed to another app
        // through ACTION_VIEW, and an intent: URL that does not resolve falls back to the store
        // page.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE + "/2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@brand.example"));
        assertEquals("mailto:help@brand.example", shadowOf(activity).getNextStartedActivity().getDataString());
        // Reuses the store-only setup, so from here on only the store URL resolves.
        MainActivityTest.onlyTheStoreIsInstalled(app, "market://details?id=com.example.pay");
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=payapp;package=com.example.pay;end"));
        assertEquals("market://details?id=com.example.pay", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
