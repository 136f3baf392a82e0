/*
 * Shows the splash layout and finishes itself once a fixed delay has passed, the delay being
 * posted to the main looper's Handler; the activity does nothing else.
 */
package com.solrivo.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * The delay is 1.5 s, and the tests idle the main looper for 2 s to get past it.
     */
    private static final long SPLASH_DELAY_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 잠시 보여준 뒤 닫아서 아래의 메인 화면이 남도록 한다
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_DELAY_MS);
    }
}
