/*
 * Hosts the app's main tabbed screen: a pager whose tabs are rebuilt from the stored user and
 * admin flags, a banner that follows the selected tab, and a swipe button that opens a list of
 * assistance triggers. Launch and new intents are routed either to a notification, which switches
 * to the notifications tab and opens a message screen, or to a view intent whose data ends in an
 * invitation passed to CloudApi for registration. A local broadcast receiver registered in
 * onCreate and removed in onDestroy turns CloudApi results into toasts, tab rebuilds and progress
 * dismissal, while a second receiver lives from onStart to onStop to keep the assistance button in
 * step. The tab index fields written by setupTabs are read by the banner, icon, notification and
 * dialog code, so setupTabs must run before any of those. Permissions are requested one at a time,
 * with the location request chained after the notification request.
 */
package com.mivodor.mobileclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ebanx.swipebtn.OnActiveListener;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.notifications.LockableViewPager;
import com.mivodor.mobileclient.notifications.MessageActivity;
import com.mivodor.mobileclient.profile.UserLoginActivity;
import com.mivodor.mobileclient.triggers.ComposeActivity;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CamelCaseSplitter;
import app.cloudapi.CloudApi;
import app.cloudapi.FragmentTabAdapter;
import app.cloudapi.PreferenceStore;
import app.messaging.MediaListAdapter;
import app.messaging.NotificationsFragment;
import app.results.ResultsFragment;
import app.store.MediaItem2;
import app.store.NotificationStore;
import app.ui.ActivateFragment;
import app.logging.Logger;
import profile.ProfileFragment;

/**
 * Acts as its own pager listener, as the click listener for the assistance dialog, and as a layout
 * listener on the banner image.
 */
public class MainActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener,
DialogInterface.OnClickListener,
        View.OnLayoutChangeListener {
    /**
     * Position of each tab in the pager, or -1 when setupTabs did not add that tab; since the
     * pager never reports position -1, comparisons against an absent tab never match.
     */
    private int activateTabIndex = -1;
    private int sentTabIndex = -1;
    private int notificationsTabIndex = -1;
    private int profileTabIndex = -1;
    private TabLayout tabLayout;
    private LockableViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    private ActivateFragment activateFragment;
    private ResultsFragment sentFragment;
    private NotificationsFragment notificationsFragment;
    private ProfileFragment profileFragment;
    private ImageView bannerImage, bannerProfileIcon, bannerLogo;
    private TextView bannerText;
    /**
     * Holds the list last shown by showAssistanceDialog so that onClick can map the clicked row
     * index back to the same trigger.
     */
    private List<MediaItem2> assistanceTriggers = new ArrayList<>();
    /**
     * Set when a view intent is handled and cleared by the registration success or failure
     * broadcast; while it is true, onResume does not launch the login screen.
     */
    private boolean registrationPending = false;
    /**
     * Makes startLoginIfNeeded launch the login screen at most once for this activity instance.
     */
    private boolean loginStarted = false;
    /**
     * Only the most recent HUD is kept, so hideProgress dismisses the one from the latest
     * showProgress call.
     */
    private KProgressHUD progressHud;
    /**
     * receiver handles CloudApi result broadcasts for the activity's whole life;
     * assistanceReceiver is recreated on every onStart and only refreshes the assistance button.
     */
    private BroadcastReceiver receiver, assistanceReceiver;
    /**
     * Accepted alongside Intent.ACTION_VIEW by handleRegistrationIntent as an action that carries
     * an invitation.
     */
    private String viewIntentAction = "org.chromium.arc.intent.action.VIEW";
    private SwipeButton assistanceButton;

    /**
     * Request code 1 is what onRequestPermissionsResult matches to run the fence check once the
     * permission is granted.
     */
    private void requestLocationPermission() {
        Logger.log("askPermission()");
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * Fine location only; coarse location alone counts as not granted here.
     */
    private boolean hasLocationPermission() {
        Logger.log("checkPermission()");
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a dialog listing the assistance triggers; choosing a row calls
     * onClick(DialogInterface, int) on this activity.
     */
    public void showAssistanceDialog() {

        // Only triggers flagged for assistance, sorted by name so the row order is stable between
        // the dialog and onClick.
        assistanceTriggers = Realm.getDefaultInstance().where(MediaItem2.class).equalTo("assistance", true).sort("name", Sort.ASCENDING).findAll();

        // With no assistance triggers no dialog is shown, so swiping the button does nothing
        // visible.
        if (assistanceTriggers.isEmpty()) {
            return;
        }

        MediaListAdapter adapter = new MediaListAdapter(this, assistanceTriggers);
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle("Request Assistance");
        dialogBuilder.setAdapter(adapter, this);
        dialogBuilder.show();

    }

    /**
     * Opens the login screen when this device is enabled neither as a user nor as an admin, for
     * example on first launch before any registration.
     */
    private void startLoginIfNeeded() {

        boolean userEnabled = PreferenceStore.getBooleanSetting(getApplicationContext(), "UserEnabled");
        boolean adminEnabled = PreferenceStore.getBooleanSetting(getApplicationContext(), "AdminEnabled");

        if (!loginStarted && !userEnabled && !adminEnabled) {
            Intent intent = new Intent(getApplicationContext(), UserLoginActivity.class);
            startActivity(intent);
            loginStarted = true;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Besides refreshing the banner and button, remembers the position so onCreate can try to
     * restore it on the next launch.
     */
    @Override
    public void onPageSelected(int position) {

        updateBanner(position);
        updateAssistanceButton(position);

        PreferenceStore.setIntSetting(getApplicationContext(), "SelectedTabKey", position);
    }

    /**
     * Called from outside this class; before onCreate has found the pager the request is only
     * logged and dropped.
     */
    public void setSwipeLocked(boolean locked) {
        if (viewPager == null) {
            Logger.log("null pager");
        } else {
            viewPager.setSwipeLocked(locked);
        }
    }

    /**
     * Matches the index against the tab index fields set by setupTabs; an index that matches none
     * of them gives null, and configureTab then skips tinting.
     */
    private Drawable getTabIcon(int tabIndex) {

        if (tabIndex == profileTabIndex) {
            return getResources().getDrawable(R.drawable.ic_profile);
        } else if (tabIndex == notificationsTabIndex) {
            return getResources().getDrawable(R.drawable.ic_messages);
        } else if (tabIndex == activateTabIndex) {
            return getResources().getDrawable(R.drawable.ic_send);
        } else if (tabIndex == sentTabIndex) {
            return getResources().getDrawable(R.drawable.ic_sent);
        }

        return null;
    }

    /**
     * Reads the banner image's view tag, which the layout sets, to choose between the landscape
     * and portrait custom tab views.
     */
    private boolean isLandscape() {
        return ((String)bannerImage.getTag()).equals("landscape");
    }

    /**
     * Returns true only when the intent carried a notification and showNotification was called;
     * callers use this to decide whether to try the registration path next.
     */
    private boolean handleNotificationIntent(Intent intent) {

        String action = intent.getAction();
        String instanceId = null;
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // For OPEN_NOTIFICATION every extra is copied as a string into a map so
            // MessagingService can extract the instance id the same way it does for an incoming
            // message; Bundle.getString gives null for extras that are not strings.
            if ("OPEN_NOTIFICATION".equals(action)) {
                Map<String, String> data = new HashMap<>();
                for (String key : intent.getExtras().keySet()) {
                    data.put(key, intent.getExtras().getString(key));
                }
                instanceId = MessagingService.parseInstanceId(data);
            } else if (extras.containsKey("InstanceId")) {
                instanceId = extras.getString("InstanceId");
            } else {
                // Extras without either form, such as a plain launcher intent, are left for the
                // registration check.
                return false;
            }
            showNotification(instanceId);
            return true;
        }

        return false;
    }

    /**
     * Returns true only when a view intent started a client registration; an already registered
     * device gets a toast and false.
     */
    private boolean handleRegistrationIntent(Intent intent) {

        String action = intent.getAction();

        if (action == null) {
            return false;
        }

        // Both the standard view action and the alternative action string are accepted.
        if (action.equals(Intent.ACTION_VIEW) || action.equals(viewIntentAction)) {

            // Set before the check below, so it is true in both branches.
            registrationPending = true;

            String userEnabled = PreferenceStore.getBooleanSetting(getApplicationContext(), "UserEnabled") ? "true" : "false";

            if (!userEnabled.equals("true")) {
                // The greedy pattern removes everything up to the last slash, so data ending in
                // a/b/XYZ yields the invitation XYZ.
                String invitation = intent.getData().toString().replaceAll(".*/", "");
                CloudApi.getInstance().registerClient(invitation);
                return true;
            } else {
                Toast.makeText(getApplicationContext(), "Already registered", Toast.LENGTH_SHORT).show();
            }
        }

        return false;
    }

    /**
     * Shows the swipe button only when at least one assistance trigger is stored and the given tab
     * is the notifications tab; otherwise the button is removed from layout with GONE.
     */
    private void updateAssistanceButton(int tab) {

        boolean hasAssistanceTrigger;
        // try-with-resources closes this Realm instance once the existence check is done.
        try (Realm realm = Realm.getDefaultInstance()) {
            hasAssistanceTrigger = realm.where(MediaItem2.class).equalTo("assistance", true).findFirst() != null;
        }

        if (hasAssistanceTrigger && tab == notificationsTabIndex) {
            assistanceButton.setVisibility(View.VISIBLE);
        } else {
            assistanceButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

    }

    /**
     * Each known tab gets its own banner image and caption; the profile tab, and any position that
     * matches none of the index fields, falls to the last branch, which shows the profile icon
     * instead of the logo and caption.
     */
    private void updateBanner(int tab) {

        // The banner views are only touched after onCreate has found them.
        if (bannerImage != null) {
            if (tab == notificationsTabIndex) {

                bannerImage.setImageDrawable(getResources().getDrawable(R.drawable.notifications_banner));
                bannerProfileIcon.setVisibility(View.INVISIBLE);
                bannerLogo.setVisibility(View.VISIBLE);
                bannerText.setVisibility(View.VISIBLE);
                bannerText.setText("Received Notifications");

            } else if (tab == activateTabIndex) {

                bannerImage.setImageDrawable(getResources().getDrawable(R.drawable.activate_banner));
                bannerProfileIcon.setVisibility(View.INVISIBLE);
                bannerLogo.setVisibility(View.VISIBLE);
                bannerText.setVisibility(View.VISIBLE);
                bannerText.setText("Activate Notifications");

            } else if (tab == sentTabIndex) {

                bannerImage.setImageDrawable(getResources().getDrawable(R.drawable.activate_banner));
                bannerProfileIcon.setVisibility(View.INVISIBLE);
                bannerLogo.setVisibility(View.VISIBLE);
                bannerText.setVisibility(View.VISIBLE);
                bannerText.setText("Sent Notifications");

            } else {

                bannerImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_banner));
                bannerProfileIcon.setVisibility(View.VISIBLE);
                bannerLogo.setVisibility(View.INVISIBLE);
                bannerText.setVisibility(View.INVISIBLE);
                bannerText.setText("Profile");

            }
        }

        assistanceButton.setVisibility(tab == notificationsTabIndex ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Registers the single result receiver; the receiver field doubles as the guard, so a second
     * call does nothing.
     */
    private void registerBroadcastReceiver() {

        Logger.log("setupBroadcastReceiver()");

        if (receiver != null) {
            return;
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String updateExtra;
                String action = intent.getAction();
                String value = intent.getStringExtra("Value");
                Toast toast = null;

                Logger.log("broadcast received: " + action + " - " + value);

                // An auth change rebuilds all tabs from the current flags; with an Update extra it
                // also refreshes the admin triggers or the user's panic buttons and notifications,
                // depending on Value.
                if (action.equals(BroadcastHelper.authChangedAction)) {

                    setupTabs(viewPager);

                    updateExtra = intent.getStringExtra("Update");

                    if (updateExtra != null) {
                        if (value.equals("Admin")) {
                            CloudApi.getInstance().updateTriggers();
                        } else if (value.equals("User")) {
                            CloudApi.getInstance().updatePanic();
                            CloudApi.getInstance().updateNotifications();
                        }
                    }

                } else if (action.equals(BroadcastHelper.activationSuccessAction)) {

                    hideProgress();

                    // Each activation result maps to a toast; an unrecognised result code is split
                    // at its camel case capitals and shown after "Activation failed - ".
                    if (value.equals("Activated")) {

                        toast = Toast.makeText(getApplicationContext(), "Activation successful", Toast.LENGTH_SHORT);

                    } else if (value.equals("Deactivated")) {

                        toast = Toast.makeText(getApplicationContext(), "Deactivation successful", Toast.LENGTH_SHORT);

                    } else if (value.equals("IncorrectSecurityCode")) {

                        toast = Toast.makeText(getApplicationContext(), "Incorrect security code", Toast.LENGTH_LONG);

                    } else if (value.equals("Queued")) {

                        toast = Toast.makeText(getApplicationContext(), "Activation queued", Toast.LENGTH_LONG);

                    } else {

                        // Only reached for values other than the four known results.
                        String result = CamelCaseSplitter.splitCamelCase(value);

                        toast = Toast.makeText(getApplicationContext(), "Activation failed - " + result, Toast.LENGTH_LONG);
                    }

                } else if (action.equals(BroadcastHelper.activationFailureAction)) {

                    hideProgress();

                    toast = Toast.makeText(getApplicationContext(), "Problem contacting server", Toast.LENGTH_LONG);

                } else if (action.equals(BroadcastHelper.registrationSuccessAction)) {

                    toast = Toast.makeText(getApplicationContext(), "Registration successful", Toast.LENGTH_SHORT);
                    registrationPending = false;

                } else if (action.equals(BroadcastHelper.registrationFailureAction)) {

                    toast = Toast.makeText(getApplicationContext(), "Unable to register.  Please check your invitation and try again.", Toast.LENGTH_LONG);
                    // Clearing the pending flag first lets startLoginIfNeeded, and later onResume,
                    // bring the login screen back after a failed registration.
                    registrationPending = false;
                    startLoginIfNeeded();

                } else if (action.equals(BroadcastHelper.registrationLicenseAction)) {

                    String adminContact = intent.getStringExtra("Value");
                    toast = Toast.makeText(getApplicationContext(), "Maximum number of mobile clients reached.  Please contact " + adminContact, Toast.LENGTH_LONG);

                } else if (action.equals(BroadcastHelper.showNotificationAction)) {

                    String instanceId = intent.getStringExtra("Value");
                    showNotification(instanceId);

                } else if (action.equals(BroadcastHelper.triggerUpdateFailedAction)) {

                    toast = Toast.makeText(getApplicationContext(), "Problem updating triggers, check network connectivity", Toast.LENGTH_SHORT);

                } else if (action.equals(BroadcastHelper.assistanceUpdateFailedAction)) {

                    toast = Toast.makeText(getApplicationContext(), "Problem updating assistance buttons, check network connectivity", Toast.LENGTH_SHORT);

                } else if (action.equals(BroadcastHelper.resultsUpdateFailedAction) || action.equals((BroadcastHelper.resultDetailFetchFailedAction))) {

                    toast = Toast.makeText(getApplicationContext(), "Problem updating results, check network connectivity", Toast.LENGTH_SHORT);

                } else if (action.equals(BroadcastHelper.contactNotFoundAction)) {

                    // The user registration is wiped locally: flags and invitation reset, stored
                    // fences, assistance buttons and notifications deleted.
                    toast = Toast.makeText(getApplicationContext(), "Contact removed or disabled", Toast.LENGTH_LONG);

                    PreferenceStore.setBooleanSetting(context, "UserEnabled", false);
                    PreferenceStore.setStringSetting(context, "UserInvitation", "");
                    PreferenceStore.setIntSetting(context, "UserAccountId", 0);

                    NotificationStore.deleteFences();
                    NotificationStore.deleteAssistanceButtons();
                    NotificationStore.deleteNotifications();

                    HashMap<String, String> update = new HashMap<>();

                    // This auth change is caught by this same receiver, which then rebuilds the
                    // tabs without the notifications tab.
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.authChangedAction, "User");
                    BroadcastHelper.sendBroadcast(BroadcastHelper.geofenceChangedAction);
                }

                if (toast != null) {
                    // Toast gravity is only set below Android R because text toasts ignore it from
                    // that level on.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    toast.show();
                }
            }
        };

        IntentFilter broadcastFilter = new IntentFilter();

        broadcastFilter.addAction(BroadcastHelper.authChangedAction);
        broadcastFilter.addAction(BroadcastHelper.activationSuccessAction);
        broadcastFilter.addAction(BroadcastHelper.activationFailureAction);
        broadcastFilter.addAction(BroadcastHelper.registrationSuccessAction);
        broadcastFilter.addAction(BroadcastHelper.registrationFailureAction);
        broadcastFilter.addAction(BroadcastHelper.registrationLicenseAction);
        broadcastFilter.addAction(BroadcastHelper.showNotificationAction);
        broadcastFilter.addAction(BroadcastHelper.triggerUpdateFailedAction);
        broadcastFilter.addAction(BroadcastHelper.assistanceUpdateFailedAction);
        broadcastFilter.addAction(BroadcastHelper.resultsUpdateFailedAction);
        broadcastFilter.addAction(BroadcastHelper.resultDetailFetchFailedAction);
        broadcastFilter.addAction(BroadcastHelper.contactNotFoundAction);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // it are received, and onReceive runs on the main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, broadcastFilter);
        Logger.log("setupBroadcastReceiver() - registered");
    }

    /**
     * Opens the message screen for a notification instance, but only when the notifications tab
     * exists, i.e. the device is enabled as a user.
     */
    private void showNotification(String instanceId) {

        Logger.log("Show Notification: " + instanceId);

        if (notificationsFragment == null || notificationsTabIndex == -1) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
        intent.putExtra("InstanceId", instanceId);

        // The pager is switched first so that the notifications tab is showing when the message
        // screen closes.
        viewPager.setCurrentItem(notificationsTabIndex);

        // Starting through the attached fragment routes the result back to it; if it is not
        // attached yet the activity starts the screen itself and no result is collected.
        if (notificationsFragment.isAdded()) {
            notificationsFragment.startActivityForResult(intent, 0);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Pairs with registerBroadcastReceiver and is called only from onDestroy.
     */
    private void unregisterBroadcastReceiver() {

        Logger.log("stopBroadcastReceiver()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Replaces the tab's text with a custom view for the current orientation and the icon for its
     * index, tinted gray as unselected; the selected tint comes from the tab listener set in
     * onCreate.
     */
    public void configureTab(int index) {

        TabLayout.Tab tab = tabLayout.getTabAt(index);

        if (tab != null) {

            tab.setText("");
            tab.setCustomView(isLandscape() ? R.layout.landscape_tab : R.layout.portrait_tab);
            tab.setIcon(getTabIcon(index));

            if (tab.getIcon() != null) {
                int color = ContextCompat.getColor(getApplicationContext(), R.color.gray);
                tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

        }

    }

    /**
     * Goes through every page the adapter holds, so it must run after the adapter has been
     * refilled; synchronized like setupTabs, which calls it.
     */
    private synchronized void configureAllTabs() {

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            configureTab(i);
        }
    }

    /**
     * Asks Firebase for a messaging token only when none is stored yet; the token arrives
     * asynchronously and is written to the UserToken setting.
     */
    private void fetchFcmToken() {

        String currentToken = PreferenceStore.getStringSetting(this, "UserToken");
        if (!currentToken.equals("")) {
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure nothing is stored, so the next onCreate asks again.
                        if (!task.isSuccessful()) {
                            Logger.log("Fetching FCM registration token failed");
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Logger.log("Firebase token received");
                        PreferenceStore.setStringSetting(getApplicationContext(), "UserToken", token);
                    }
                });
    }

    /**
     * Rebuilds the pager's pages from the stored flags; the same fragment instances from onCreate
     * are reused each time, and indexes are assigned in order. With both flags set: Activate 0,
     * Sent 1, Notifications 2, Profile 3; with only the user flag: Notifications 0, Profile 1;
     * with neither: Profile 0.
     */
    public synchronized void setupTabs(LockableViewPager pager) {

        // All pages and index fields are reset first so a flag turned off leaves no stale tab or
        // index behind.
        pagerAdapter.clearFragments();

        activateTabIndex = -1;
        sentTabIndex = -1;
        notificationsTabIndex = -1;
        profileTabIndex = -1;

        int pos = 0;

        boolean adminEnabled = PreferenceStore.getBooleanSetting(getApplicationContext(), "AdminEnabled");
        boolean userEnabled = PreferenceStore.getBooleanSetting(getApplicationContext(), "UserEnabled");

        if (adminEnabled) {

            activateTabIndex = pos++;
            pagerAdapter.addFragment(activateFragment, "Activate", R.drawable.ic_send);

            sentTabIndex = pos++;
            pagerAdapter.addFragment(sentFragment, "Sent", R.drawable.ic_sent);
        }

        if (userEnabled) {

            notificationsTabIndex = pos++;
            pagerAdapter.addFragment(notificationsFragment, "Notifications", R.drawable.ic_messages);
        }

        // Profile is always added last, so the pager never ends up empty.
        profileTabIndex = pos++;
        pagerAdapter.addFragment(profileFragment, "Profile", R.drawable.ic_profile);

        // Tabs are configured after all pages are added, since configureAllTabs walks the
        // adapter's count.
        configureAllTabs();

        // Banner and button are reset to position 0, whatever tab that now holds. The button is
        // set last, as on a tab change, since updateBanner shows it on the notifications tab.
        updateBanner(0);
        updateAssistanceButton(0);

    }

    /**
     * The HUD cannot be cancelled by the user; it stays until hideProgress, which the activation
     * success and failure broadcasts call.
     */
    public void showProgress(String title) {

        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setDetailsLabel(title)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progressHud.show();
    }

    /**
     * Safe to call before any showProgress, as the null check skips the dismissal.
     */
    public void hideProgress() {

        if (progressHud != null) {
            progressHud.dismiss();
        }

    }

    /**
     * Order matters here: views and fragments are bound before setupTabs uses them, the receiver
     * is registered before the launch intent is handled, and permissions are requested last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        fetchFcmToken();

        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.container);
        viewPager.addOnPageChangeListener(this);

        bannerImage = findViewById(R.id.banner_image);
        bannerImage.addOnLayoutChangeListener(this);

        bannerProfileIcon = findViewById(R.id.banner_profile_icon);
        bannerText = findViewById(R.id.banner_text);
        bannerLogo = findViewById(R.id.banner_logo);

        // Created once per activity instance and reused by every setupTabs rebuild.
        activateFragment = new ActivateFragment();
        sentFragment = new ResultsFragment();
        notificationsFragment = new NotificationsFragment();
        profileFragment = new ProfileFragment();

        assistanceButton = findViewById(R.id.assistance_button);

        tabLayout = findViewById(R.id.tabs);
        // The base listener switches the pager to the chosen tab; the overrides add the accent
        // tint for the selected or reselected tab and the gray tint for the one left.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getIcon() != null) {
                    int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                    tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                if (tab.getIcon() != null) {
                    int color = ContextCompat.getColor(getApplicationContext(), R.color.gray);
                    tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                if (tab.getIcon() != null) {
                    int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                    tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        });

        // Runs on every start of the activity, before any notification can be shown from here.
        MessagingService.createEmergencyChannel(getApplicationContext());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ColorStateList color = getResources().getColorStateList(R.color.tab_icon, getTheme());
        } else {
            ColorStateList color = getResources().getColorStateList(R.color.tab_icon);
        }

        // The adapter must be attached and the tabs linked to the pager before setupTabs fills
        // them, since configureTab looks tabs up through the tab layout.
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Last position stored by onPageSelected, restored after setupTabs has rebuilt the pages.
        int preferredTab = PreferenceStore.getIntSetting(getApplicationContext(), "SelectedTabKey");
        preferredTab = Math.max(preferredTab, viewPager.getChildCount());

        setupTabs(viewPager);
        viewPager.setCurrentItem(preferredTab);

        // The pager keeps the stored index within its tabs, so the tab it shows is the one tinted.
        TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());

        if (tab != null) {
            int color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
            tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Lets the layout draw under a translucent status bar.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Completing the swipe opens the assistance dialog.
        assistanceButton.setOnActiveListener(new OnActiveListener() {
            @Override
            public void onActive() {
                showAssistanceDialog();
            }
        });

        assistanceButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {

            }
        });

        boolean userEnabled = PreferenceStore.getBooleanSetting(getApplicationContext(), "UserEnabled");
        PreferenceStore.getBooleanSetting(getApplicationContext(), "AdminEnabled");

        Intent intent = getIntent();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Registered before the launch intent is handled so broadcasts sent in response are
        // already caught.
        registerBroadcastReceiver();

        CloudApi.getInstance().reportAllFences();

        // Notification intents are checked before registration intents at launch; onNewIntent uses
        // the opposite order.
        if (handleNotificationIntent(intent)) {
            crashlytics.log("Startup notification");
        } else if (handleRegistrationIntent(intent)) {
            crashlytics.log("Startup registration");
        } else {
            // A plain launch on a device already enabled as a user calls registerClient with an
            // empty invitation.
            if (userEnabled) {
                CloudApi.getInstance().registerClient("");
            }
        }

        // Only one permission request may be pending, so while the notification request is open
        // the location request waits for its answer in onRequestPermissionsResult.
        boolean notificationRequested = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 2);
                notificationRequested = true;
            }
        }

        if (!hasLocationPermission()) {
            if (!notificationRequested) requestLocationPermission();
        } else {
            CloudApi.getInstance().checkFenceStatus();
        }
    }

    /**
     * Refreshes the last location and listens for assistance changes only while the activity is
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        CloudApi.getInstance().refreshLastLocation();

        // A fresh receiver on each start; onStop unregisters it, keeping registrations paired.
        assistanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int currentTab = viewPager.getCurrentItem();
                updateAssistanceButton(currentTab);
            }
        };

        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(BroadcastHelper.assistanceChangedAction);
        LocalBroadcastManager.getInstance(this).registerReceiver(assistanceReceiver, broadcastFilter);

        // Catches changes to the stored assistance triggers made while the activity was stopped.
        updateAssistanceButton(viewPager.getCurrentItem());
    }

    /**
     * The login check runs on every resume unless a registration is pending, but
     * startLoginIfNeeded still launches at most once per instance.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (registrationPending == false) {
            startLoginIfNeeded();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Pairs with the registration in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(assistanceReceiver);
    }

    /**
     * Unregisters the result receiver before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        // Both the Google API connection and the result receiver are released here, pairing with
        // onCreate.
        CloudApi.getInstance().disconnectGoogleApi();
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    /**
     * For intents delivered to the already running activity, registration is tried before
     * notification handling.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Logger.log("onNewIntent: " + intent.getAction());

        if (handleRegistrationIntent(intent)) {
            Logger.log("registration intent");
        } else if (handleNotificationIntent(intent)) {
            Logger.log("notification intent");
        }

        super.onNewIntent(intent);
    }

    /**
     * Left empty, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * which is the clicked row's position in the dialog adapter, which was built from
     * assistanceTriggers in the same order.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Triggers with any prompt, security code, editable message or editable recipients go to
        // the compose screen on the notifications tab, and only when that tab exists; other
        // triggers are activated at once.
        MediaItem2 trigger = assistanceTriggers.get(which);

        // Triggers that need extra input open the compose screen instead of activating directly
        if (trigger.hasPrompt() || trigger.hasSecurityCode() || trigger.hasEditableMessage() || trigger.hasEditableRecipients()) {

            if (notificationsTabIndex != -1) {
                String id = trigger.getId();
                Intent intent = new Intent(getApplicationContext(), ComposeActivity.class);
                intent.putExtra("TriggerId", id);

                Logger.log("Compose Notification: " + id);

                viewPager.setCurrentItem(notificationsTabIndex);
                notificationsFragment.showCompose(intent, this);
            }

        } else {

            // The toast confirms the request before the activation call is made.
            Toast toast = Toast.makeText(this, "Requesting Assistance", Toast.LENGTH_SHORT);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();

            ActivationMessage message = new ActivationMessage();

            message.TriggerId = trigger.getId();
            // The stored user name is sent as the activation prompt.
            message.Prompt = PreferenceStore.getStringSetting(this, "UserName");

            CloudApi.getInstance().activate(message, true);
        }

    }

    /**
     * Request code 1 answers the location request; a grant triggers the fence check. Code 2 answers
     * the notification request, after which location permission is requested if it is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.log("onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            // An empty result array means the request was interrupted, so it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CloudApi.getInstance().checkFenceStatus();
            }
        } else if (requestCode == 2 && !hasLocationPermission()) {
            requestLocationPermission();
        }
    }
}
