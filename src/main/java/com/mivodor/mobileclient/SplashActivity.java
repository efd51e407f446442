/*
 * Shows the splash layout for 250 milliseconds through a Handler on the main thread, then starts
 * MainActivity and finishes itself, so back from MainActivity does not return to the splash.
 */
package com.mivodor.mobileclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mivodor.mobileclient.mitel.R;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final Activity activity = this;
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {

                startActivity(new Intent(activity, MainActivity.class));
                finish();
            }
        }, 250);
    }
}
