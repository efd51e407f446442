package com.mivodor.mobileclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start"): opens the app as a user does, against the replacement
 * server: SplashActivity, then each activity the app starts, as the system would. Prints the
 * foreground activity and its visible texts and saves a screenshot to target/app-start.png.
 * Not a test: its name keeps it out of `mvn test`; run it with `-Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends ServerTest {

    @Test
    public void start() throws Exception {
        // The push service hands the app its token at first start.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("launcher-token");

        System.out.println("Started: " + SplashActivity.class.getName());
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next;
        while (true) {
            // Idles a second per step so that activity starts posted with a delay happen before
            // the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The loop ends once nothing further was started.
            if ((next = shadowOf(app).getNextStartedActivity()) == null) break;
            if (next.getComponent() == null) continue; // a system screen (permission request)
            // A finishing activity is destroyed. Otherwise it is only stopped, staying below the
            // new one as the system would keep it.
            if (shown.get().isFinishing()) shown.pause().stop().destroy(); else shown.pause().stop();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Started: " + type.getName());
            // The started intent is passed on, so the new activity sees its extras.
            shown = Robolectric.buildActivity(type, next).setup();
        }

        Activity activity = shown.get();
        System.out.println("Foreground activity: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // Native graphics mode makes draw produce real pixels. The size is the laid-out decor
        // view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "app-start.png");
        // Fails if the target directory does not exist.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void printTexts(View view) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty fields print their prompt.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
