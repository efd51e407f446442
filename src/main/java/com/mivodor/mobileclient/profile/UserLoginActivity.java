/*
 * Registration screen for a user: an invitation id is typed, or filled in from a scanned QR code,
 * and sent to CloudApi.registerClient. The result arrives as a local broadcast that closes the
 * screen on success or shows a toast on failure. Scanning goes through the ZXing IntentIntegrator,
 * whose result returns in onActivityResult; there a UUID is pulled out of accepted codes and put
 * into the field without submitting. Back works only when an admin is enabled, and the admin-login
 * link and ten banner taps are the other ways out.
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.mivodor.mobileclient.mitel.R;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserLoginActivity extends AppCompatActivity {

    /**
     * Banner tap counter; the tenth tap closes the screen and resets the count. It is not saved
     * when the activity is recreated.
     */
    private int tapCount = 0;
    private BroadcastReceiver registerReceiver;

    private Button adminLoginButton;

    private EditText invitationField;

    /**
     * Uses find, so the UUID may sit anywhere in the text, and returns only the first one, or null
     * if there is none. For example, ".../invitation/123e4567-e89b-12d3-a456-426614174000?x=1"
     * yields "123e4567-e89b-12d3-a456-426614174000"; \p{XDigit} accepts upper and lower case hex.
     */
    private String extractInvitationId(String url) {
        // Finds the first UUID in the text
        Pattern pattern = Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");
        Matcher matcher = pattern.matcher(url);
        if ( matcher.find() ) {
            return matcher.group(0);
        } else {
            return null;
        }
    }

    private void submitInvitation() {
        String invitationId = invitationField.getText().toString();
        // Only an empty field is rejected; whitespace, or text that is not a UUID, is sent as
        // typed.
        if ( invitationId.isEmpty() ) {
            Toast.makeText(getApplicationContext(), "Invitation required.  Please scan or enter your invitation and try again.", Toast.LENGTH_SHORT).show();
        } else {
            CloudApi.getInstance().registerClient(invitationId);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes the scanner did not start, and those
        // results go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if ( result != null ) {
            // A null result.getContents() (for example when the scan is cancelled) changes nothing and shows
            // no message.
            if ( result.getContents() != null ) {
                String qrContents = result.getContents();
                // Accept mivodor:// links and invitation URLs that contain a UUID
                String invitationId = extractInvitationId(qrContents);
                if (qrContents.startsWith("mivodor://") && invitationId != null || (qrContents.contains("/invitation/") && invitationId != null)) {
                    // Only fills the field; the user still has to press register or Go.
                    invitationField.setText(invitationId);
                } else {
                    Toast.makeText(this, "Please scan a MivoDor Mobile QR Code", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override public void onBackPressed() {
        // Allow back button out only when an admin is enabled
        boolean adminExists = PreferenceStore.getBooleanSetting(getApplicationContext(), "AdminEnabled");
        if ( adminExists ) {
            super.onBackPressed();
        }
    }

    /**
     * Finishing swaps to the admin screen instead of stacking it, so back there does not return
     * here.
     */
    public void onClickAdminLogin(View view) {
        Intent intent = new Intent(getApplicationContext(), AdminLoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void onClickRegister(View view) {
        submitInvitation();
    }

    public void onClickScan(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Limits the scan to QR codes; the decoded text comes back through onActivityResult.
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setOrientationLocked(false);
        integrator.setPrompt("Scan a MivoDor QR Code from invitation email or contact view");
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        invitationField = findViewById(R.id.profile_user_invitation);

        invitationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Go on the keyboard submits just like the register button; other actions fall
                // through to the default handling.
                if ( actionId == EditorInfo.IME_ACTION_GO ) {
                    submitInvitation();
                    return true;
                } else {
                    return false;
                }
            }
        });


        ImageView userBanner = findViewById(R.id.profile_user_banner);
        userBanner.setClickable(true);
        userBanner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                tapCount++;
                if ( tapCount == 10 ) {
                    tapCount = 0;
                    finish();
                }
            }
        });

        // Hide the admin login link when an admin is already enabled
        adminLoginButton = findViewById(R.id.profile_user_admin_login);
        Button registerButton = findViewById(R.id.profile_user_register);
        adminLoginButton.setPaintFlags(adminLoginButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        boolean adminExists = PreferenceStore.getBooleanSetting(getApplicationContext(), "AdminEnabled");
        adminLoginButton.setVisibility(adminExists ? View.INVISIBLE : View.VISIBLE);

        registerReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BroadcastHelper.registrationSuccessAction)) {
                    // Success closes the screen without a toast, unlike the admin screen.
                    finish();
                } else if (intent.getAction().equals(BroadcastHelper.registrationFailureAction)) {
                    Toast.makeText(getApplicationContext(), "Unable to register, check invitation and internet connectivity.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.registrationFailureAction);
        filter.addAction(BroadcastHelper.registrationSuccessAction);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(registerReceiver, filter);
    }

    @Override public void onDestroy() {
        // Pairs with the registration in onCreate so the manager does not keep a reference to this
        // finished activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(registerReceiver);
        super.onDestroy();
    }
}
