package com.mivodor.mobileclient;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cloudapi.CloudApi;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Map;

import timber.log.Timber;

/**
 * The application under Robolectric, named in robolectric.properties. On a device every start is
 * a new process, and FirebaseInitProvider creates the default FirebaseApp from the google-services
 * values before the application starts. Robolectric starts the app once per test in one JVM and
 * runs no library providers, so this does the host's part: it drops the previous start's
 * process-wide instances (singletons, the broadcast bus, FileProvider roots, logging trees),
 * creates the FirebaseApp, then runs the app's own onCreate.
 */
public class TestApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            // Each field holds an instance that would otherwise carry over from the previous test;
            // if a private field name no longer matches, onCreate throws.
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field cloudApi = CloudApi.class.getDeclaredField("instance");
            cloudApi.setAccessible(true);
            cloudApi.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field fileRoots = FileProvider.class.getDeclaredField("sCache");
            fileRoots.setAccessible(true);
            ((Map<?, ?>) fileRoots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Timber.uprootAll();
        // Clearing first lets initializeApp create the default FirebaseApp again instead of
        // failing because it already exists.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        // Runs last, so the app's own setup sees the fresh instances and the FirebaseApp.
        super.onCreate();
    }
}
