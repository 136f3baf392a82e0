/*
 * Runs the app's main screen: one WebView that loads the main site, links page scripts to native
 * code, and handles launches from push notifications, file chooser requests, a network-error
 * overlay, the back key and an app-review prompt. onCreate sets all of this up and reads the
 * launch extras. From then on, WebViewClientClass and the anonymous WebChromeClient act on page
 * events. mbShopPage is the shared gate: onPageStarted sets it from the loading URL's host, and
 * every JsBridge method returns early unless it is true. Preferences connect the parts, since the
 * bridge stores the member number, token and token serials that push-open reporting in onCreate
 * later reads.
 */
package com.solrivo.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the error overlay's retry button, and onClick checks
 * the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView mWebView;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private FirebaseAnalytics mAnalytics;

    /**
     * MAIN_SITE1 is the start page. It is also the page loaded when the user backs out of a
     * push-opened page, and its host is the one isShopUrl compares against. onBackPressed treats
     * all four as the main page, where back counts toward exiting rather than navigating.
     */
    private static final String MAIN_SITE1 = "https://m.store.example";
    private static final String MAIN_SITE2 = "https://m.store.example/main/index.php";
    private static final String MAIN_SITE3 = "http://m.store.example";
    private static final String MAIN_SITE4 = "http://m.store.example/main/index.php";

    /**
     * Report types for openPushMessage: APIS and BRAIN share the PATCH request, and GODO5 uses a
     * GET.
     */
    private static final String OPEN_PUSH_TYPE_APIS ="APIS";
    private static final String OPEN_PUSH_TYPE_GODO5 ="GODO5";
    private static final String OPEN_PUSH_TYPE_BRAIN ="BRAIN";

    private boolean mbErrorOccurred = false; // 로딩중 통신상태 에러 발생 여부
    /**
     * onPageStarted writes this on the main thread. The JsBridge methods read it on the WebView's
     * own bridge thread, so it is volatile to make a page change visible to them at once.
     */
    private volatile boolean mbShopPage = false; // 쇼핑몰 페이지 여부 (jsBridge는 쇼핑몰 페이지에만 연다)
    /**
     * Set when the retry button starts a reload. onPageFinished hides the error overlay only while
     * this is set and no new error has come in, then clears it.
     */
    private boolean mbReloadPressed = false;
    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;
    private Button btnRetry;

    private boolean showReviewPopup = false;
    /**
     * Values stored under the chooseReview preference key to remember which review-dialog button
     * the user pressed. onCreate reads them back to decide showReviewPopup.
     */
    private final int WRITE_REVIEW_NOTHING = 0;
    private final int WRITE_REVIEW_DELAY = 1;
    private final int WRITE_REVIEW_REJECT = 2;
    private final int WRITE_REVIEW_OK = 3;

    /**
     * Counts back presses on the main page. The first press shows a toast and the second, with
     * exitCount at 1, kills the process. A back navigation to another page resets it to 0.
     */
    private int exitCount = 0;

    //Web Loading Progerss Show
    final Handler progressHandler = new Handler(){
        // Created in a field initializer, so it binds to the looper of the thread that constructs
        // the activity, which is the main thread. startLoading and stopLoading run on the bridge
        // thread and send START or STOP here, so the progress bar is only touched on the main
        // thread. Any other obj string is ignored.
        @Override
        public void handleMessage(Message msg) {
            if(msg != null){
                String cmd = (String)msg.obj;
                if(cmd.equals("START")){
                    // Visible ProgressBar
                    if(progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        Log.d("MainActivity","progressHandler : Web Javascript -> Android // ProgressBar VISIBLE");
                    } else {
                        Log.d("MainActivity","progressHandler : Web Javascript -> Android // ProgressBar VISIBLE ++ NULL ++");
                    }
                }
                else if(cmd.equals("STOP")){
                    // Gone ProgressBar
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        Log.d("MainActivity","progressHandler : Web Javascript -> Android // ProgressBar GONE");
                    } else {
                        Log.d("MainActivity","progressHandler : Web Javascript -> Android // ProgressBar GONE ++ NULL ++");
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // Starts the splash screen on top of this activity while the rest of onCreate continues at
        // once, so the WebView below it begins loading during the splash.
        Intent splashIntent = new Intent(this, SplashActivity.class);
        startActivity(splashIntent);

        progressBar = findViewById(R.id.progress_circular);
        Log.d("MainActivity","ProgressBar Initialize!");

        // Firebase Analytics
        mAnalytics = FirebaseAnalytics.getInstance(this);

        // 토픽 구독
        FirebaseMessaging.getInstance().subscribeToTopic("android_solrivo");

        // prefs and editor are kept as fields because the review dialog handlers in onBackPressed
        // and the token callback below reuse them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();

        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        mhErrorLayoutHide = getErrorLayoutHideHandler();
        btnRetry = findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);

        // 앱 리뷰 팝업 노출 여부 결정
        boolean bWriteReview = prefs.getBoolean("writeReview", false);
        // Decides once per launch whether the first back press on the main page shows the review
        // dialog. A user who never chose sees it, and a user who chose "later" sees it only on a
        // calendar day after the saved one. A rejection, a completed review or any other stored
        // state hides it.
        int chooseReview = prefs.getInt("chooseReview", WRITE_REVIEW_NOTHING);
        Log.e("Review Pref", "writeReview : "+bWriteReview+" / chooseReview : "+chooseReview);
        if(!bWriteReview && chooseReview == WRITE_REVIEW_NOTHING) { // 앱 선택하지 않은 상태의 정상적인 케이스
            showReviewPopup = true;
        } else if(!bWriteReview && chooseReview == WRITE_REVIEW_DELAY) { // 앱 선택지에서 '다음에 작성하기'를 활용한 사용자
            String strDelayReviewDt = prefs.getString("delayReviewDt", "0000-00-00");
            Log.e("Review Pref", "strDelayReviewDt : "+strDelayReviewDt);
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
            try {
                Date delayReviewDt = dateFormat.parse(strDelayReviewDt);
                // Today's date is formatted and parsed back so both dates sit at midnight and
                // compare by day only. compareTo returns 1 only when today is after the saved day,
                // so choosing "later" keeps the dialog hidden for the rest of that day. An
                // unparsable stored string also hides it.
                Date curDate = dateFormat.parse(dateFormat.format(new Date()));
                int compareDate = curDate.compareTo(delayReviewDt);
                if(compareDate == 1) {
                    showReviewPopup = true;
                }else {
                    showReviewPopup = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                showReviewPopup = false;
            }
        } else if(!bWriteReview && chooseReview == WRITE_REVIEW_REJECT) { // 앱 선택지에서 '작성하지 않기'를 활용하여 작성을 거부한 사용자
            showReviewPopup = false;
        } else { // 앱 선택지에서 '앱 리뷰 작성하기'를 활용한 사용자
            showReviewPopup = false;
        }

        mWebView = findViewById(R.id.webView);
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        WebSettings webSettings = mWebView.getSettings();

        // Page scripts and the jsBridge interface both need JavaScript. The user-agent suffix
        // added below lets the site tell that it is running inside this app.
        mWebView.getSettings().setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.getSettings().setLoadsImagesAutomatically(true);
        webSettings.setUserAgentString(mWebView.getSettings().getUserAgentString() + " inApp-android");

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Exposes JsBridge to page scripts as jsBridge. It is registered for every page, and only
        // the mbShopPage check inside each method limits what it does to pages on the main site's
        // host.
        mWebView.addJavascriptInterface(new JsBridge(this), "jsBridge");
        mWebView.setWebChromeClient(new WebChromeClient(){

            // Javascript Alert 연동
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Replaces the browser alert with a native dialog built from the message split on
                // ':'. For example, "Notice:Saved:OK" gives title "Notice", body "Saved" and
                // button "OK". Pieces after the third are ignored, and a message with no colon
                // becomes the title with no body. The dialog cannot be cancelled, so the page
                // script waits until the button calls confirm.
                String title = "";
                String content = null;
                String ok = "확인";
                try{
                    String messages[] = message.split(":");
                    for(int i=0;i<messages.length;i++){

                        switch(i){
                            case 0:
                                title = messages[i];
                                break;
                            case 1:
                                content = messages[i];
                                break;
                            case 2:
                                ok = messages[i];
                                break;
                        }
                    }

                }catch(Exception e){

                }

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(content)
                        // 확인버튼을 눌렀을경우의 동작
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }})
                        .setCancelable(false)
                        .create()
                        .show();

                // Returning true tells the WebView this client handled the alert and will complete
                // the JsResult itself.
                return true;

            }

            // javascript Confirm연동
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Uses the same ':' layout as alerts, plus a fourth piece for the cancel label.
                // For example, "Delete:Remove item?:Yes:No" gives Yes and No buttons. confirm()
                // and cancel() become the script's true and false results.
                String title = "정보";
                String content = null;
                String ok = "확인";
                String cancel = "취소";

                try{
                    String messages[] = message.split(":");
                    for(int i=0;i<messages.length;i++){

                        switch(i){
                            case 0:
                                title = messages[i];
                                break;
                            case 1:
                                content = messages[i];
                                break;
                            case 2:
                                ok = messages[i];
                                break;

                            case 3:
                                cancel = messages[i];
                                break;
                        }
                    }

                }catch(Exception e){

                }

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(content)
                        // 확인버튼을 눌렀을경우의 동작
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }})
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }})
                        .setCancelable(false)

                        .create()
                        .show();

                return true;

            }

            // for Lollipop
            @Override
            public boolean onShowFileChooser(WebView view
                    , ValueCallback<Uri[]> filePath
                    , WebChromeClient.FileChooserParams fileChooserParams) {
                // Only one chooser request can be pending. An earlier callback that was never
                // answered is completed with null before the new one is stored, and
                // onActivityResult later delivers the result to the stored callback.
                if (filePathCallbackLollipop != null) {
                    filePathCallbackLollipop.onReceiveValue(null);
                    filePathCallbackLollipop = null;
                }
                filePathCallbackLollipop = filePath;
                boolean capture = fileChooserParams.isCaptureEnabled();
                // Position 1 selects the image picker in runCamera. When capture is enabled, the
                // picker is skipped and the camera opens directly.
                runCamera(capture, 1);
                return true;
            }

        });

        mWebView.setWebViewClient(new WebViewClientClass());

        // The main page always starts loading first. A push launch below may replace it with the
        // push target, or open that target in WebviewActivity instead.
        mWebView.loadUrl(MAIN_SITE1);

        Bundle bundle = getIntent().getExtras();
        if ( bundle != null ) {
            Log.d("MainActivity", "++ bundle key count = " + bundle.keySet().size());
            for (String key : bundle.keySet()) {
                Log.d("MainActivity", "key=" + key +" : "+ bundle.get(key));
            }
            Log.d("MainActivity", "++ bundle.getBoolean 로직 진입 전 ++ ");
            // isBranch marks notifications that carry gotoUrl, sender and msgSno. sender picks the
            // token serial and report type: the _godo sender reports as GODO5 with tokenSno, while
            // the _apis and _brain_v2 senders both report as APIS with tokenSnoV2.
            if( bundle.getBoolean("isBranch") ) {
                // 브랜치에서 보낸 푸시
                boolean isPush = bundle.getBoolean("isBranch");
                String gotoUrl = bundle.getString("gotoUrl");
                String sender = bundle.getString("sender");
                String msgSno = bundle.getString("msgSno");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String memNo = prefs.getString("memNo", "-1");

                // Recording the push target lets onBackPressed send the user to the main page when
                // they back out of that page with no history behind it.
                isPendingIntent = true;
                pendingUrl = gotoUrl;

                if(sender.equals("solrivo_godo")) {
                    String tokenSno = prefs.getString("tokenSno", "");
                    Log.d("MainActivity", "Bundle is Not Empty > isPush : "+ isPush +" > gotoUrl : "+ gotoUrl +" / msgSNo : "+ msgSno + " / memNo : "+memNo+ " / tokenSno : "+tokenSno+ " / sender : "+sender);
                    openPushMessage(OPEN_PUSH_TYPE_GODO5, msgSno, tokenSno);
                } else if(sender.equals("solrivo_apis")) {
                    String tokenSno = prefs.getString("tokenSnoV2", "");
                    Log.d("MainActivity", "Bundle is Not Empty > isPush2 : "+ isPush +" > gotoUrl : "+ gotoUrl +" / msgSNo : "+ msgSno + " / memNo : "+memNo+ " / tokenSnoV2 : "+tokenSno+ " / sender : "+sender);
                    openPushMessage(OPEN_PUSH_TYPE_APIS, msgSno, tokenSno);
                } else if(sender.equals("solrivo_brain_v2")) {
                    String tokenSno = prefs.getString("tokenSnoV2", "");
                    Log.d("MainActivity", "Bundle is Not Empty > isPush2 : "+ isPush +" > gotoUrl : "+ gotoUrl +" / msgSNo : "+ msgSno + " / memNo : "+memNo+ " / tokenSnoV2 : "+tokenSno+ " / sender : "+sender);
                    openPushMessage(OPEN_PUSH_TYPE_APIS, msgSno, tokenSno);
                }
                loadPushUrl(gotoUrl);
            } else {
                // 다른 외부 푸시
                Log.d("MainActivity", "다른 외부 푸시");
                // Without isBranch, a launch counts as a push only if it carries msgSno. The "-1"
                // default marks its absence and ends onCreate with only the main page loading.
                String msgSno = bundle.getString("msgSno", "-1");
                if("-1".equals(msgSno)) {
                    Log.d("MainActivity", "msgSno가 존재하지않습니다. 푸시 X로 판단.");
                    return;
                }
                String url = bundle.getString("site");
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = prefs.getString("token", "");
                Log.d("MainActivity", "Bundle is Not Empty + 외부 푸시 > gotoUrl : "+ url +" / msgSNo : "+ msgSno);

                isPendingIntent = true;
                pendingUrl = url;

                // When no token is stored, it is fetched from Firebase Messaging and saved first,
                // so the open report is sent later from the callback. loadPushUrl below runs right
                // away in either case.
                if(token.equals("")) {
                    Log.d("MainActivity", "Token이 비어있음");
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful())
                            {
                                Log.e("MainActivity","Open Push : getToken");
                                return;
                            }
                            String token = task.getResult();
                            editor = prefs.edit();
                            editor.putString("token", token);
                            editor.commit();
                            Log.d("MainActivity", "Token정보 Local에 저장");

                            openPushMessage(OPEN_PUSH_TYPE_APIS, msgSno, token);
                        }
                    });
                } else {
                    Log.d("MainActivity", "Token이 비어있지않음 > OPEN_PUSH");
                    openPushMessage(OPEN_PUSH_TYPE_APIS, msgSno, token);
                }
                loadPushUrl(url);
            }
            Log.d("MainActivity", "++ bundle.getBoolean 로직 진입 Finish ++ ");
        } else {
            Log.d("MainActivity", "Bundle is NULL");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware back key whenever the page has history, so this key reaches
        // onBackPressed only when the WebView cannot go back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Log.d("BACK_BTN", "Back 버튼누름 // "+mWebView.getUrl() +" => "+exitCount);
        // Main-page test: exact match for the secure root with or without a trailing slash and for
        // the plain-HTTP root, and a substring match for the index.php forms so query strings
        // still count.
        if(mWebView.getUrl().equals(MAIN_SITE1) || mWebView.getUrl().equals(MAIN_SITE1+"/") || mWebView.getUrl().contains(MAIN_SITE2) || mWebView.getUrl().equals(MAIN_SITE3) || mWebView.getUrl().contains(MAIN_SITE4)) {
            // On the second press on the main page, the counter is reset and the process is killed
            // after a 100 ms delay instead of the activity being finished.
            if(exitCount >= 1) {
                exitCount = 0;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 메인 페이지 + 뒤로가기 1회 => App 종료
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 100);
            } else {
                Log.e("Review pressed BackBtn", "showReviewPopup : "+ showReviewPopup);
                // On the first press, an eligible user gets the review dialog instead of the exit
                // toast. Returning here leaves exitCount unchanged. Every dialog button clears
                // showReviewPopup, so the next press shows the toast, but a dialog closed any
                // other way appears again.
                if(showReviewPopup) {
                    // 앱 리뷰 노출 여부 확인 & 노출
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.layout_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    TextView btnWriteReview = dialog.findViewById(R.id.btn_write_review);
                    btnWriteReview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 앱 리뷰 작성하기 버튼 클릭 -> 최종 리뷰 작성으로 유도
                            dialog.dismiss();
                            showReviewPopup = false;

                            // Records a completed review so no later launch shows the dialog, then
                            // opens the store listing inside WebviewActivity.
                            editor = prefs.edit();
                            editor.putBoolean("writeReview", true);
                            editor.putInt("chooseReview", WRITE_REVIEW_OK);
                            editor.commit();

                            String url = "https://play.google.com/store/apps/details?id=com.solrivo.shop";
                            Intent mintent = new Intent(MainActivity.this, WebviewActivity.class);
                            mintent.putExtra("gotoUrl", url);
                            startActivity(mintent);
                        }
                    });

                    TextView btnDelayReview = dialog.findViewById(R.id.btn_delay_review);
                    btnDelayReview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 다음에 작성하기 버튼 클릭 => 재요청 날짜 저장
                            dialog.dismiss();
                            showReviewPopup = false;

                            Date now = new Date();
                            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
                            String strDate = dateFormat.format( now );

                            // Reuses the editor field. onCreate compares this saved day so the
                            // dialog returns from the next calendar day on, and writeReview is
                            // left as it was.
                            editor.putString("delayReviewDt", strDate);    // 다음에 작성하기 선택 일자 저장 (yyyy-MM-dd)
                            editor.putInt("chooseReview", WRITE_REVIEW_DELAY);
                            editor.commit();
                        }
                    });

                    TextView btnRejectReview = dialog.findViewById(R.id.btn_reject_review);
                    btnRejectReview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 작성하지 않기 버튼 클릭 => 이후 앱 리뷰 미 요청
                            dialog.dismiss();
                            showReviewPopup = false;

                            editor = prefs.edit();
                            editor.putBoolean("writeReview", false);
                            editor.putInt("chooseReview", WRITE_REVIEW_REJECT);
                            editor.commit();
                        }
                    });
                    return;
                }
            }
            // Reached on the first main-page press when no review dialog is due. Incrementing the
            // counter arms the exit for the next press.
            exitCount++;
            Toast toast = Toast.makeText(getApplicationContext(), "뒤로 버튼을 한번 더 누르면 종료됩니다", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        } else {
            if (mWebView.canGoBack()) {
                exitCount = 0;
                mWebView.goBack();
            } else { // webView.canGoBack() == false
                // If the page has no history and is the push target, it is replaced by the main
                // page and its history is cleared. Any other page without history does nothing
                // here.
                if(isPendingIntent && mWebView.getUrl().equals(pendingUrl)) {
                    // 로그인 페이지에서 이동 전 페이지로 돌아올 때 (뒤로가기 없는 구조), 메인 페이지로 이동 후 앱 시작
                    exitCount = 0;
                    mWebView.loadUrl(MAIN_SITE1);
                    mWebView.clearHistory();
                }
            }
        }
    }

    /***** 네트워크 오류시 재시도 버튼 클릭하면 갱신하는 콜백 - Start *****/
    @Override
    public void onClick(View v) {
        // Acts only while an error is flagged. The flag is cleared right after reload() because
        // the reload runs asynchronously. If the reload fails again, onReceivedError sets the flag
        // and shows the overlay again, and onPageFinished then leaves it up.
        if(v.getId() == R.id.btnRetry && mbErrorOccurred) {
            mbReloadPressed = true;
            mWebView.reload();
            mbErrorOccurred = false;
        }
    }

    //error layout hide 핸들러
    private Handler getErrorLayoutHideHandler()	{
        // Hides the error overlay for any message it receives, whatever its what value.
        return new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                mlLayoutRequestError.setVisibility(View.GONE);
                super.handleMessage(msg);
            }
        };
    }

    //에러 layout을 보여줌
    private void showErrorLayout()	{
        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }
    //에러 layout을 일정 시간 후에 hide 시킴
    private void hideErrorLayout()	{
        // Sends the message after a 200 ms delay, so the overlay is hidden a moment after the
        // retried page finishes.
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
    }

    /***** 네트워크 오류시 재시도 버튼 클릭하면 갱신하는 콜백 - End *****/



    public static final int FILECHOOSER_NORMAL_REQ_CODE     = 2001;
    /**
     * Request code runCamera uses for both the picker chooser and direct camera capture, and
     * onActivityResult routes on it.
     */
    public static final int FILECHOOSER_LOLLIPOP_REQ_CODE   = 2002;
    public ValueCallback<Uri> filePathCallbackNormal;
    public ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * Output location given to the camera in runCamera and kept for onActivityResult, because a
     * capture that writes to EXTRA_OUTPUT returns no data URI.
     */
    private Uri cameraImageUri = null;

    private class WebViewClientClass extends WebViewClient {   // Page 로딩시 호출되는 Listener
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!URLUtil.isNetworkUrl(url) && !URLUtil.isJavaScriptUrl(url)) {
                Uri uri;
                try {
                    uri = Uri.parse(url);
                    Log.d("tester-ori", uri.toString());
                } catch (Exception e) {
                    return false;
                }

                if ("intent".equals(uri.getScheme())) {
                    return startSchemeIntent(url);
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Scheme intent를 처리한다.
         */
        private boolean startSchemeIntent(String url) {

            // Turns an intent: URI into an Intent. Adding CATEGORY_BROWSABLE and clearing any
            // component and selector limits resolution to activities that accept browsable intents
            // by action and data. If none is installed and the URI names a package, the market:
            // details page for that package is opened. Returns true only when something was
            // started.
            Intent schemeIntent = null;
            try {
                schemeIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }
            schemeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            schemeIntent.setComponent(null);
            schemeIntent.setSelector(null);

            try {
                startActivity(schemeIntent);
                return true;

            } catch (ActivityNotFoundException e) {

                String packageName = schemeIntent.getPackage();
                if (!TextUtils.isEmpty(packageName)) {
                    //패키지가 존재하는 경우
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName));
                    try {
                        startActivity(marketIntent);
                        return true;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Set before the new page's scripts run, so bridge calls from this point on are judged
            // by the new page's host.
            mbShopPage = isShopUrl(url);
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                Log.d("MainActivity", "OnPageStarted : ProgressBar Visible");
            } else {
                Log.d("MainActivity", "OnPageStarted : ProgressBar Visible ++ NULL ++");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // 메인 페이지 로딩 실패 시 에러 layout을 보여준다
            mbErrorOccurred = true;
            // Flags the error and shows the overlay with its retry button. The overlay stays until
            // a retried load finishes without a new error.
            showErrorLayout();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
                Log.d("MainActivity", "OnPageFinished - ProgressBar GONE");
            } else {
                Log.d("MainActivity", "OnPageFinished - ProgressBar GONE ++ NULL ++");
            }

            // 재시도 후 오류 없이 로딩된 경우에만 에러 layout을 숨긴다
            if( mbErrorOccurred == false && mbReloadPressed ) {
                hideErrorLayout();
                mbReloadPressed = false;
            }
        }

    }


    // ==================== Camera Api Method ===============
    private void runCamera(boolean captureEnabled, int position){
        // Builds a camera intent that writes to temp.png in the external cache, exposed through
        // the FileProvider authority made of the package name plus ".fileprovider", and every call
        // reuses that same file. Without capture, the image picker (position 1) or video picker
        // (position 2) is offered in a chooser that also lists the camera. With capture, the
        // camera opens directly.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File externalDataDir = getExternalCacheDir();
        File cameraDataDir = new File(externalDataDir, "temp.png");
        cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraDataDir);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        if (!captureEnabled) {
            Intent chooserIntent = new Intent(Intent.ACTION_PICK);

            if (position == 1) {
                chooserIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                chooserIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else if (position == 2) {
                chooserIntent.setType(MediaStore.Video.Media.CONTENT_TYPE);
                chooserIntent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
            chooserIntent = Intent.createChooser(chooserIntent, "사진 가져올 방법을 선택하세요.");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
            startActivityForResult(chooserIntent, FILECHOOSER_LOLLIPOP_REQ_CODE);
        } else {
            startActivityForResult(takePictureIntent, FILECHOOSER_LOLLIPOP_REQ_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Single-URI path: only a successful result is delivered, as the returned data URI, or
        // null when no intent came back.
        if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                if (filePathCallbackNormal == null) return;
                Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
                filePathCallbackNormal.onReceiveValue(result);
                filePathCallbackNormal = null;
            }
        } else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {
            // A cancel or any other non-OK result answers both callbacks with null, which releases
            // the page's file input.
            if (resultCode != RESULT_OK) {
                if (filePathCallbackLollipop != null) {
                    filePathCallbackLollipop.onReceiveValue(null);
                    filePathCallbackLollipop = null;
                }
                if (filePathCallbackNormal != null) {
                    filePathCallbackNormal.onReceiveValue(null);
                    filePathCallbackNormal = null;
                }
            } else {
                if (filePathCallbackLollipop == null) return;
                if (intent == null) {
                    intent = new Intent();
                }
                // A camera capture returns no data URI, so the saved cameraImageUri is used
                // instead, and parseResult wraps the single URI in the array the WebView expects.
                // For example, a gallery pick keeps the intent's own URI, while a new photo yields
                // temp.png's content URI.
                if (intent.getData() == null) {
                    intent.setData(cameraImageUri);
                }
                filePathCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallbackLollipop = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    // ==================== Camera Api Method ===============

    private class JsBridge {

        /**
         * Page scripts call the methods below on the WebView's bridge thread, not the main thread.
         * Each one first checks mbShopPage and returns without effect when the current page is not
         * on the main host.
         */
        public static final String TAG = "AnalyticsWebInterface";
        Context mContext;

        public JsBridge(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void logEvent(String name, String params) {
            // Forwards a page event to Firebase Analytics. params must be a JSON object, and its
            // values go into the bundle as strings: '{"item":"A1","qty":2}' gives item=A1 and
            // qty="2". If parsing fails, the event is still logged with whatever keys were copied
            // before the error, possibly none.
            if (!mbShopPage) return;
            name.equals("setOrderInfo");
            Bundle bundle = new Bundle();
            try {
                JSONObject json = new JSONObject(params);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, json.getString(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "logEvent params : " + e.getMessage());
            }
            mAnalytics.logEvent(name, bundle);
        }

        @JavascriptInterface
        public void invokeAction(String param) {
            if (!mbShopPage) return;

            // Commands arrive as "name:value" split on ':', so a value containing colons is cut at
            // the first one: "tokenSno:12:34" stores "12". login needs a non-empty value, because
            // "login:" splits into one piece and does not enter that branch.
            String[] data = param.split(":");
            if (data.length > 1 && data[0].equals("login")) {
                // Stores the member number in Constants and in preferences, where onCreate reads
                // memNo when logging push launches. It then fetches the messaging token, saves it,
                // and calls the page's saveToken with the platform, member number and token.
                Constants.LOGIN_MEMNO = data[1];
                Log.v("JSBRIDGE", "LOGIN MEMNO : " + Constants.LOGIN_MEMNO);

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("memNo", data[1]);
                editor.commit();

                prefs.getString("token", "");

                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e("JSBRIDGE", "getToken ERROR!!");
                            return;
                        }
                        String token = task.getResult();
                        editor.putString("token", token);
                        editor.commit();
                        Log.d("MainActivity", "invokeAction > Token 발급");

                        // 토큰 발급 후 웹의 saveToken 함수 실행
                        Log.d("MainActivity", "invokeAction > 자사몰 JSBRIDGE.saveToken 실행");
                        final String sendstr = "saveToken('android', '" + data[1] + "','" + token + "','');";
                        // evaluateJavascript has to run on the WebView's thread, so the call is
                        // posted there from the token callback.
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.evaluateJavascript(sendstr, null);
                            }
                        });
                    }
                });

            } else if (data[0].equals("logout")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Logout only clears the stored userid; username, memNo and the tokens stay.
                editor.putString("userid", "");
                editor.commit();
            } else if (data[0].equals("getid")) {   // ID Registration
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final String showid = prefs.getString("userid", "");
                final String shownm = prefs.getString("username", "");

                // Replies by calling the page's SetID with the stored userid and username, which
                // are empty strings when unset.
                final String sendstr = "SetID('" + showid + "', '" + shownm + "');";
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript(sendstr, null);
                    }
                });
            } else if (data[0].equals("debug")) {
                // Shows the value as a toast, or a placeholder when no value or an empty one was
                // given.
                String msg = data.length > 1 ? data[1] : null;
                if (msg == null || msg.equals("")) {
                    msg = "(내용없음)";
                }
                Toast.makeText(getApplicationContext(), "DEBUG : " + msg, Toast.LENGTH_LONG).show();
                Log.v("JSBRIDGE", "DEBUG : " + msg);
            } else if (data[0].equals("petInfo")) {
                // The value holds four '#'-separated fields (type, kind, name and birth), which
                // are only logged.
                String[] pd = data[1].split("#");
                String petType = pd[0];
                String petKind = pd[1];
                String petName = pd[2];
                String petBirth = pd[3];

                Log.v("JSBRIDGE", "petInfo > data[1] : "+data[1]);
                Log.v("JSBRIDGE", "petInfo > petType : "+petType+" // petKind : "+petKind+" // petName : "+petName+" // petBirth : "+petBirth);

            } else if (data[0].equals("tokenSno")) {
                if (data.length >= 2) {
                    String tokenSno = data[1];
                    // The Constants copy is updated even when the value is empty, but preferences
                    // keep the last non-empty serial. onCreate reads it as tokenSno for GODO5
                    // push-open reports.
                    Constants.PUSH_TOKEN_SNO = tokenSno;

                    if (tokenSno != null && !tokenSno.equals("")) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("tokenSno", data[1]);
                        editor.commit();
                    }

                    Log.v("JSBRIDGE", "tokenSno > tokenSno : " + tokenSno);
                }
            } else if (data[0].equals("tokenSnoV2")) {
                if (data.length >= 2) {
                    String tokenSnoV2 = data[1];
                    // As with tokenSno, preferences keep only a non-empty value. onCreate sends it
                    // with APIS reports for the _apis and _brain_v2 senders.
                    Constants.PUSH_TOKEN_SNO_V2 = tokenSnoV2;

                    if (tokenSnoV2 != null && !tokenSnoV2.equals("")) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("tokenSnoV2", tokenSnoV2);
                        editor.commit();
                    }
                    Log.v("JSBRIDGE", "tokenSnoV2 > tokenSnoV2 : " + tokenSnoV2);
                }
            } else {
                int cmd = Integer.parseInt(data[1]);
            }
        }

        @JavascriptInterface
        public void startLoading(){
            if (!mbShopPage) return;
            // Both loading calls only queue a message, and progressHandler changes the visibility
            // on the main thread.
            Message msg = progressHandler.obtainMessage();
            msg.obj = "START";
            progressHandler.sendMessage(msg);
        }
        @JavascriptInterface
        public void stopLoading(){
            if (!mbShopPage) return;
            Message msg = progressHandler.obtainMessage();
            msg.obj = "STOP";
            progressHandler.sendMessage(msg);
        }
    }

    /**
     * 오픈푸시 메세지
     * @param sendType      오픈푸시 타입 (APIS, BRAIN, GODO5)
     * @param msgSno        메세지 ID
     * @param tokenSno      토큰 번호
     */
    protected void openPushMessage(String sendType, String msgSno, String tokenSno) {
        // Reports that a push was opened, without waiting for or using the reply. APIS and BRAIN
        // send a PATCH with no body to the push-open path under Constants.PUSH_SERVER_URL, with
        // message_id and token_id as query parameters. GODO5 sends a GET to a push-open page on
        // the main site with platform, msgSno and tokenSno. Responses are only logged, and an
        // unknown type is only logged.
        if(sendType.equals(OPEN_PUSH_TYPE_APIS) || sendType.equals(OPEN_PUSH_TYPE_BRAIN)) {
            // APIS, BRAIN v1
            Log.d("MainActivity", "type : "+sendType+ " / msgSno : "+ msgSno +" / tokenSnoV2 : "+ tokenSno);

            String _url = Constants.PUSH_SERVER_URL + "/push/open?message_id="+msgSno+
                    "&token_id="+tokenSno;

            AsyncHttpClient client = new AsyncHttpClient();
            Log.d("MainActivity", "openPushMessage > URL : "+_url);
            client.patch(MainActivity.this, _url, null, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseData = new String(responseBody);
                    Log.d("MainActivity", "OPEN_PUSH_TYPE_APIS > responseData > "+ responseData);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("MainActivity", "OPEN_PUSH_TYPE_APIS > 실패 > response :  "+responseBody+ " // error : "+ error.getMessage());
                }
            });
        } else if(sendType.equals(OPEN_PUSH_TYPE_GODO5)) {
            // GODO 5v
            String _url = "https://m.store.example/app/push_open.php?"+
                    "platform=android"+
                    "&msgSno="+msgSno+
                    "&tokenSno="+tokenSno;

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(MainActivity.this, _url, null, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseData = new String(responseBody);
                    Log.d("MainActivity", "OPEN_PUSH_TYPE_GODO5 > responseData > "+ responseData);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } else {
            Log.d("MainActivity", "OPEN_PUSH Type 확인 불가");
        }
    }

    // 쇼핑몰 페이지는 메인 WebView에서, 그 외 웹 페이지는 별도 WebviewActivity에서 연다
    private void loadPushUrl(String url) {
        // Ignores null and non-http(s) targets, which leaves the main page from onCreate loaded.
        // Targets on the main host replace that load in this WebView, where the bridge works. Any
        // other host opens in WebviewActivity.
        if (url == null || !URLUtil.isNetworkUrl(url)) {
            return;
        }
        if (isShopUrl(url)) {
            mWebView.loadUrl(url);
        } else {
            Intent webIntent = new Intent(MainActivity.this, WebviewActivity.class);
            webIntent.putExtra("gotoUrl", url);
            startActivity(webIntent);
        }
    }

    private boolean isShopUrl(String url) {
        // Compares hosts case-insensitively and ignores scheme, port and path, so the http and
        // https main-site forms both match while another subdomain does not. A URL with no host,
        // such as about:blank, never matches.
        String host = Uri.parse(url).getHost();
        String shopHost = Uri.parse(MAIN_SITE1).getHost();
        return host != null && host.equalsIgnoreCase(shopHost);
    }

    // 푸시로 진입한 페이지 정보
    private boolean isPendingIntent = false;
    /**
     * pendingUrl stays empty unless a push launch sets it. While isPendingIntent is false,
     * onBackPressed never compares against it.
     */
    private String pendingUrl = "";
}
