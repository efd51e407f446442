/*
 * Admin sign-in screen: the entered account id, username and password go to CloudApi.adminLogin,
 * and the outcome comes back as a local broadcast that closes the screen on success or shows a
 * toast on failure. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * also hears results while the screen is in the background. Back is ignored until a user is
 * enabled, which leaves the user-login link or ten taps on the banner as the ways out.
 */
package com.mivodor.mobileclient.profile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.cloudapi.PreferenceStore;

import com.mivodor.mobileclient.mitel.R;

import androidx.appcompat.app.AppCompatActivity;

public class AdminLoginActivity extends AppCompatActivity {

    /**
     * Counts banner taps; the tenth tap closes the screen and resets the count to zero. The count
     * is not saved, so recreating the activity starts it over.
     */
    private int tapCount = 0;
    private BroadcastReceiver loginReceiver;

    private Button userLoginButton;

    private EditText accountIdField;
    private EditText usernameField;
    private EditText passwordField;

    /**
     * Sends the field text as typed, with no empty check, and returns at once; the result arrives
     * only through loginReceiver.
     */
    private void submitLogin() {
        String accountId = accountIdField.getText().toString();
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        CloudApi.getInstance().adminLogin(accountId, username, password);
    }

    @Override
    public void onBackPressed() {
        // While "UserEnabled" is false, back does nothing, so the screen cannot be left that way.
        if ( PreferenceStore.getBooleanSetting(getApplicationContext(), "UserEnabled") ) {
            super.onBackPressed();
        }
    }

    /**
     * The screen stays open until loginReceiver hears the result: success closes it, failure shows
     * a toast so the user can correct the fields and try again.
     */
    public void onClickLogin(View view) {
        submitLogin();
    }

    public void onClickUserLogin(View view) {
        Intent intent = new Intent(getApplicationContext(), UserLoginActivity.class);
        startActivity(intent);
        // Finishing here swaps the screens instead of stacking them, so back from the user screen
        // does not return to this one.
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_login);

        accountIdField = findViewById(R.id.profile_admin_accountid);
        usernameField = findViewById(R.id.profile_admin_username);
        passwordField = findViewById(R.id.profile_admin_password);
        Button adminLoginButton = findViewById(R.id.profile_admin_login);

        ImageView adminBanner = findViewById(R.id.profile_admin_banner);
        adminBanner.setClickable(true);
        adminBanner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                tapCount++;
                if ( tapCount == 10 ) {
                    tapCount = 0;
                    finish();
                }
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's Go action submits; returning false for other actions leaves
                // them to the default handling.
                if ( actionId == EditorInfo.IME_ACTION_GO ) {
                    submitLogin();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Hide the user login link when a user is already enabled
        userLoginButton = findViewById(R.id.profile_admin_user_login);
        userLoginButton.setPaintFlags(userLoginButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        boolean userExists = PreferenceStore.getBooleanSetting(getApplicationContext(), "UserEnabled");
        // INVISIBLE keeps the link's space in the layout, unlike GONE.
        userLoginButton.setVisibility(userExists ? View.INVISIBLE : View.VISIBLE);

        loginReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BroadcastHelper.loginSuccessAction)) {
                    Toast.makeText(getApplicationContext(), "Login successful", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // The two checks are independent, but the filter admits only these two actions, so
                // at most one of them runs.
                if (intent.getAction().equals(BroadcastHelper.loginFailureAction)) {
                    Toast.makeText(getApplicationContext(), "Login unsuccessful. Verify account ID, username, and password and check internet connectivity", Toast.LENGTH_SHORT).show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.loginSuccessAction);
        filter.addAction(BroadcastHelper.loginFailureAction);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(loginReceiver, filter);
    }

    @Override public void onDestroy() {
        // Must pair with the registration in onCreate; without it the manager keeps a reference to
        // this finished activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(loginReceiver);
        super.onDestroy();
    }
}
