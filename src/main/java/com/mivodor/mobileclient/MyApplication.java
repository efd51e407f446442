/*
 * Sets up process-wide services when the app starts and exposes the running Application through a
 * static getter. onCreate first routes Timber logging to Crashlytics and runs a one-time file
 * cleanup guarded by a private preference. It then initialises PreferenceStore, NotificationStore
 * and Picasso before tagging crash reports with the stored unique id.
 */
package com.mivodor.mobileclient;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import app.cloudapi.PreferenceStore;
import app.store.NotificationStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

import java.io.File;
import java.lang.reflect.Method;

public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Timber.plant(new CrashlyticsTree());

        // Delete the cached ZoomTables.data file once and remember that it was done
        SharedPreferences preferences = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
        // The "fixed" flag makes the delete run once per install; if the file is missing, delete
        // just returns false, which is ignored.
        if (!preferences.contains("fixed")) {
            File dir = getFilesDir();
            File file = new File(dir, "ZoomTables.data");
            file.delete();
            preferences.edit().putBoolean("fixed", true).apply();
        }

        // Enable Crashlytics collection
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        PreferenceStore.initAutomaticallyKeyedPref(getApplicationContext());
        NotificationStore.initRealm(getApplicationContext());

        // Picasso lets its singleton be set only once, so this must stay the only call and run
        // before the first image load.
        Picasso.setSingletonInstance(new Picasso.Builder(this).build());

        String uid = PreferenceStore.getUniqueId(getApplicationContext());

        // Tag Crashlytics reports with the unique identifier
        FirebaseCrashlytics.getInstance().setUserId(uid);

        // Allow file:// URIs to be shared without a FileUriExposedException
        if(Build.VERSION.SDK_INT>=24){
            try{
                // The method is looked up at runtime by name; if it cannot be found or invoked,
                // the stack trace is printed and startup continues.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    // Logging tree that forwards log entries to Crashlytics
    private class CrashlyticsTree extends Timber.Tree {

        @Override protected void log(int priority, String tag, String message, Throwable t) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            // Priority and tag are single custom keys, so each entry overwrites them and a report
            // shows the values from the last entry logged.
            crashlytics.setCustomKey("priority", priority);
            if (tag != null) crashlytics.setCustomKey("tag", tag);

            if (message != null) crashlytics.log(message);
            if (t != null) crashlytics.recordException(t);
        }
    }
}
