/*
 * Shows one web page in a WebView, taking its address from the gotoUrl extra of the launching
 * intent. onCreate configures the WebView, starts the load and attaches two clients. The chrome
 * client turns JavaScript alert and confirm calls into native dialogs. The view client keeps http,
 * https and javascript links inside the WebView and hands every other scheme to other apps. The
 * back key steps back through the page history before it leaves the activity.
 */
package com.solrivo.shop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

public class WebviewActivity extends AppCompatActivity {

    private WebView mWebView;
    private String gotoUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // INTENT 데이터 가져옴
        Intent intent = getIntent();
        // The target page comes only from the gotoUrl extra that the launching code supplies.
        if (intent != null) {
            // 존재할 경우 수행할 작업
            gotoUrl = intent.getStringExtra("gotoUrl");
        } else { // 존재하지 않을경우 인트로 종료

            finish();
        }

        // 웹뷰 설정
        mWebView = findViewById(R.id.webView);
        mWebView.setBackgroundColor(Color.WHITE);        // 배경 색 지정
        mWebView.setHorizontalScrollBarEnabled(false);       // 가로 스크롤 펙스
        mWebView.setVerticalScrollBarEnabled(false);         // 세로 스크롤 펙스

        // 설정
        WebSettings webSettings = mWebView.getSettings();
        mWebView.getSettings().setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // The suffix is appended to every request from this WebView, and the rest of the default
        // user agent is kept.
        webSettings.setUserAgentString(mWebView.getSettings().getUserAgentString() + " inApp-android");
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // Lets a secure page load some insecure subresources instead of blocking all of them.
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        mWebView.loadUrl(gotoUrl);      // 웹뷰 열기

        mWebView.setWebChromeClient(new WebChromeClient() {
            // 알럿 경고창
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // The message is read as title:content:button. For example, "Notice:Saved:OK"
                // gives the title Notice, the body Saved and an OK button. Parts after the third
                // are ignored, and a message with no colon becomes the title alone. A message made
                // only of colons splits to an empty array, so the index throws and the title stays
                // empty.
                String title = "";
                String content = null;
                String confirmMsg = "확인";
                try {
                    String[] msgArr = message.split(":");
                    title = msgArr[0];
                    if(msgArr.length > 1){
                        content = msgArr[1];
                    }
                    if(msgArr.length > 2){
                        confirmMsg = msgArr[2];
                    }
                }catch (Exception e){
                }
                // Because the dialog cannot be cancelled, the page's alert call can only end
                // through the button, which confirms the result.
                new AlertDialog.Builder(WebviewActivity.this)
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(confirmMsg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            // 확인 경고창
            @Override
            public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
                String title = "정보";
                String content = null;
                String confirmMsg = "확인";
                String cancelMsg = "취소";
                try {
                    // Example: "Delete?:Remove item:Yes:No" gives the title Delete?, the body
                    // Remove item and the buttons Yes and No. If the message is only colons, the
                    // split is empty and the default title is kept.
                    String[] msgArr = message.split(":");
                    title = msgArr[0];
                    if(msgArr.length > 1){
                        content = msgArr[1];
                    }
                    if(msgArr.length > 2){
                        confirmMsg = msgArr[2];
                    }
                    if(msgArr.length > 3){
                        cancelMsg = msgArr[3];
                    }
                }catch (Exception e){
                }

                // The positive button confirms, so the page's confirm() returns true, and the
                // negative button cancels, so it returns false. The dialog cannot be dismissed any
                // other way.
                new AlertDialog.Builder(WebviewActivity.this)
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(confirmMsg,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(cancelMsg,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClientClass());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Walks back through the WebView history first. Only when no earlier page exists does the
        // default handling run, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 이전 페이지로
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load http, https and javascript URLs itself. Every
            // other scheme is handled below.
            if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
                return false;
            }
            Uri uri;
            try {
                uri = Uri.parse(url);
                Log.d("jdoe-ori", uri.toString());
            } catch (Exception ignored) {
                // If parsing fails, the WebView is left to attempt the URL itself.
                return false;
            }
            // URLs in the intent: format are parsed into a full Intent. Other schemes, such as tel
            // or mailto, are opened with ACTION_VIEW, and if no app handles one, control falls
            // through to return false.
            if("intent".equals(uri.getScheme())) {
                return startSchemeIntent(url);
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        // 앱 시작 intentURI처리
        private boolean startSchemeIntent(String url) {
            Intent intent = null;
            try {
                // A parse failure returns false, which hands the URL back to the WebView.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }
            // Requiring BROWSABLE and clearing the component and the selector mean only activities
            // that accept browsable links can match, not a specific component named in the URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                // Intent 실행 시 예외 처리
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                // 해당 어플이 없을시 구글 스토어로 이동
                String packageName = intent.getPackage();
                if (!TextUtils.isEmpty(packageName)) {
                    Intent googleStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    try {
                        startActivity(googleStoreIntent);
                        return true;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return false;
            }
        }
    }
}
