package com.mivodor.mobileclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.cloudapi.PreferenceStore;
import cloudserver.CloudServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the replacement server for each test and points the app at it through the ServerUrl
 * setting. The app's answers arrive on OkHttp's threads and reach the main looper as broadcasts,
 * so the helpers here run the main looper until what a test waits for has happened.
 */
public abstract class ServerTest {
    /**
     * These values are seeded on the replacement server, and registerUser and loginSender rely on
     * them exactly.
     */
    protected static final String INVITATION = "7c1e0f3a-52d4-4b9e-1a2b-3e8f6a0c9d17";
    protected static final String ACCOUNT_ID = "6699";
    protected static final String SENDER = "amorgan";
    protected static final String PASSWORD = "Harbour#2024";

    protected Application app;
    protected CloudServer server;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = CloudServer.start();
        PreferenceStore.setStringSetting(app, "ServerUrl", server.url());
        // CloudApi builds its endpoint from the ServerUrl setting, so it is reset to pick up this
        // test's server.
        CloudApi.getInstance().resetEndpoint();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is measured on the wall clock because answers come from real threads, not
        // from the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Broadcasts posted by OkHttp callbacks run only when the looper is idled, so a
            // condition that depends on them could never change without this.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // This is checked after the condition, so a condition that already holds passes even
            // past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the action and waits for the first of the given broadcasts that it causes. */
    protected Intent awaitBroadcast(Runnable action, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // The receiver is registered before the action runs, so a broadcast sent quickly is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        try {
            action.run();
            waitFor(() -> !received.isEmpty());
        } finally {
            // The receiver is unregistered even on timeout, so it does not outlive the test.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Only the first matching broadcast is returned, and later ones are ignored.
        return received.get(0);
    }

    /** Registers this device with the first seeded contact's invitation, as a typed one does. */
    protected void registerUser() {
        // The push token is stored before registering because registration sends it.
        PreferenceStore.setStringSetting(app, "UserToken", "push-token");
        awaitBroadcast(() -> CloudApi.getInstance().registerClient(INVITATION),
                BroadcastHelper.registrationSuccessAction);
    }

    /** Logs the first seeded sender in and waits until the sender's triggers are stored. */
    protected void loginSender() {
        awaitBroadcast(() -> CloudApi.getInstance().adminLogin(ACCOUNT_ID, SENDER, PASSWORD),
                BroadcastHelper.triggersUpdatedAction);
    }

    /**
     * Posts JSON straight to the server as another phone would: with the headers every API
     * request carries and the given header name/value pairs. Returns the answer's status code.
     */
    protected int postAsOtherPhone(String path, String json, String... headers) throws IOException {
        Request.Builder request = new Request.Builder().url(server.url() + path)
                .header("User-Agent", "Android; other phone").header("ClientToken", "YOUR_CLIENT_TOKEN")
                .post(RequestBody.create(MediaType.parse("application/json"), json));
        // Headers come in name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
        // Closing the response releases its connection.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.code();
        }
    }

    /**
     * Waits until every HTTP call the app has started is answered (calls run concurrently) and
     * the broadcasts of their answers are handled, with any calls those start.
     */
    protected static void waitForCalls() {
        waitFor(() -> {
            // The looper is idled only once no call is running; handling the answers may start new
            // calls, so the check is repeated after idling.
            if (callsRunning()) return false;
            shadowOf(Looper.getMainLooper()).idle();
            return !callsRunning();
        });
    }

    private static boolean callsRunning() {
        // These three OkHttpClient fields are read by name, so renaming any of them in CloudApi
        // makes waitForCalls throw.
        for (String client : new String[] {"userClient", "adminClient", "mediaClient"}) {
            try {
                Field field = CloudApi.class.getDeclaredField(client);
                field.setAccessible(true);
                Dispatcher dispatcher = ((OkHttpClient) field.get(CloudApi.getInstance())).dispatcher();
                // Queued calls count too, because OkHttp's dispatcher limits how many calls run at
                // once.
                if (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0) return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
