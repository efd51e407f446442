/*
 * Drives the app's screens the way a user would, against the test server from ServerTest. The
 * splash hands over to MainActivity, whose tab list changes with registration and with sender
 * login. The user and sender login screens check their input, and a scanned QR code or a view link
 * supplies the invitation. Permissions are asked one after another, and the selected tab survives
 * a new MainActivity. Screens one activity starts are taken from Robolectric's started-activity
 * record and built so their views can be clicked. The tab list read through the ViewPager's
 * adapter is how each test tells which state the main screen is in.
 */
package com.mivodor.mobileclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import app.cloudapi.FragmentTabAdapter;
import app.cloudapi.PreferenceStore;

import com.google.zxing.client.android.Intents;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.profile.AdminLoginActivity;
import com.mivodor.mobileclient.profile.UserLoginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest extends ServerTest {

    /** The tab fragments' class names, in order. */
    private static List<String> tabs(MainActivity main) {
        // getItem is called for each index to read the fragment class names, so any change in the
        // tab set shows up as a different list.
        FragmentTabAdapter adapter = (FragmentTabAdapter) ((ViewPager) main.findViewById(R.id.container)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).getClass().getSimpleName());
        return names;
    }

    /** Opens the app as a user does: the splash, then the main screen it starts. */
    private MainActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the paused main looper by 300 ms runs what the splash posted with a delay up
        // to that length. That step must start MainActivity and finish the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent the splash started is replayed, so MainActivity gets the same action and
        // extras it would get on a device.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The screen the activity started last, created and shown. */
    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Robolectric records started intents without launching them. This takes the next one,
        // checks its target class and builds that screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void tokenArrives() {
        // Hands over a push token the way the messaging service would. The registering tests call
        // this before registering, so a token is already stored.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-token");
    }

    @Test
    public void firstStartShowsProfileAndRegistersTypedInvitation() {
        MainActivity main = start();
        // Before registration the main screen shows only the profile tab and opens
        // UserLoginActivity straight away.
        assertEquals(List.of("ProfileFragment"), tabs(main));
        UserLoginActivity login = opened(main, UserLoginActivity.class);
        tokenArrives();

        // Register with an empty invitation field only shows the toast checked below; the tabs
        // stay unchanged.
        login.findViewById(R.id.profile_user_register).performClick();
        assertEquals("Invitation required.  Please scan or enter your invitation and try again.",
                ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.profile_user_invitation)).setText(INVITATION);
        login.findViewById(R.id.profile_user_register).performClick();
        // The registration answer arrives on OkHttp's threads. Waiting for two tabs means its
        // success broadcast has reached MainActivity.
        waitFor(() -> tabs(main).size() == 2);
        assertEquals(List.of("NotificationsFragment", "ProfileFragment"), tabs(main));
        assertTrue(login.isFinishing());
    }

    @Test
    public void scannedQrCodeFillsInvitation() {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        EditText field = login.findViewById(R.id.profile_user_invitation);
        // Two forms are accepted: the app's own register scheme and an https invitation path, the
        // latter upper-cased. The expected text is the tail of the scanned string as long as
        // INVITATION, so the id must be kept exactly as scanned.
        String[] accepted = {"mivodor://register/" + INVITATION,
                "https://example.org/invitation/" + INVITATION.toUpperCase()};
        for (String contents : accepted) {
            field.setText("");
            scan(login, contents);
            assertEquals(contents.substring(contents.length() - INVITATION.length()), field.getText().toString());
        }
        field.setText("");
        // A link with a different path is refused: the field stays empty and a toast asks for the
        // right kind of code.
        scan(login, "https://example.org/contact/" + INVITATION);
        assertEquals("", field.getText().toString());
        assertEquals("Please scan a MivoDor Mobile QR Code", ShadowToast.getTextOfLatestToast());
    }

    private static void scan(UserLoginActivity login, String contents) {
        // onClickScan starts the scanner. Its answer is faked by returning the scan result extra
        // through receiveResult, as the zxing scanner would.
        login.onClickScan(null);
        Intent scanner = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, contents));
    }

    @Test
    public void viewLinkRegisters() {
        tokenArrives();
        // An ACTION_VIEW link opened straight into MainActivity registers without the login
        // screen, and the invitation is saved under UserInvitation.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mivodor://register/" + INVITATION));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        waitFor(() -> tabs(main).size() == 2);
        assertEquals(List.of("NotificationsFragment", "ProfileFragment"), tabs(main));
        assertEquals(INVITATION, PreferenceStore.getStringSetting(app, "UserInvitation"));
    }

    @Test
    public void senderLoginAddsActivateAndSent() {
        MainActivity main = start();
        UserLoginActivity login = opened(main, UserLoginActivity.class);
        // Sender login is reached from the user login screen, not from the main screen.
        login.findViewById(R.id.profile_user_admin_login).performClick();
        AdminLoginActivity admin = opened(login, AdminLoginActivity.class);
        ((EditText) admin.findViewById(R.id.profile_admin_accountid)).setText(ACCOUNT_ID);
        ((EditText) admin.findViewById(R.id.profile_admin_username)).setText(SENDER);
        // A wrong password keeps the screen open and says so
        ((EditText) admin.findViewById(R.id.profile_admin_password)).setText("wrong");
        admin.findViewById(R.id.profile_admin_login).performClick();
        // String.valueOf turns a missing toast into "null", so the check keeps polling instead of
        // throwing before any toast is shown.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login unsuccessful"));
        assertFalse(admin.isFinishing());
        ((EditText) admin.findViewById(R.id.profile_admin_password)).setText(PASSWORD);
        admin.findViewById(R.id.profile_admin_login).performClick();
        // A successful sender login replaces the tab set with three tabs, with ProfileFragment
        // last.
        waitFor(() -> tabs(main).size() == 3);
        assertEquals(List.of("ActivateFragment", "ResultsFragment", "ProfileFragment"), tabs(main));
        assertTrue(admin.isFinishing());
    }

    @Test
    public void firstStartAsksForNotificationsThenForLocation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Granting notifications has to bring a second, separate request for fine location; the
        // two are never asked together.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void storedTabIsRestored() {
        // Registering first gives two tabs, so there is a second tab to select and restore.
        registerUser();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) first.findViewById(R.id.container)).setCurrentItem(1);
        // A fresh MainActivity is built with no saved instance state, so tab 1 can only come from
        // a stored setting.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void closedMainScreenStopsListening() {
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // After destroy the activity must no longer react to the registration broadcast.
        closed.pause().stop().destroy();
        registerUser();
        waitFor(() -> PreferenceStore.getBooleanSetting(app, "UserEnabled"));
        // Waiting on the stored UserEnabled flag and then idling once more gives any broadcast its
        // chance to be delivered. The closed screen's tabs must still be profile only.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ProfileFragment"), tabs(closed.get()));
    }

    @Test
    public void backLeavesRegistrationOnlyWithSender() {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // Back is ignored while no sender is logged in. Once AdminEnabled is set, back closes the
        // screen.
        login.onBackPressed();
        assertFalse(login.isFinishing());
        PreferenceStore.setBooleanSetting(app, "AdminEnabled", true);
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
