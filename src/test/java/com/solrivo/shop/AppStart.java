/*
 * Follows the launcher's intent to the main activity, then builds the splash that activity asked
 * for and waits past the splash delay. It then prints the URL the main WebView loaded and saves a
 * PNG of the whole window. Native graphics mode makes drawing into the Bitmap produce real pixels,
 * and the screenshot depends on that.
 */
package com.solrivo.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does: mvn test -Dtest=AppStart. Not a test: it asserts nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the
        // next line would then fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Robolectric records started activities rather than starting them, so the splash intent
        // is taken from the shadow and built by hand.
        Intent splash = shadowOf(activity).getNextStartedActivity();
        System.out.println("Application: " + context.getClass().getName() + "; splash: " + splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // Two seconds passes SplashActivity's 1.5 s delay, so its finish() has run before the
        // window is captured.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Main WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view that setup() laid out, and createBitmap throws
        // if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so opening the stream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/screen.png");
    }
}
