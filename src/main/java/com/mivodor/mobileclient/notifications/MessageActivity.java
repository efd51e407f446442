/*
 * Hosts a MessageFragment built from the launching intent and keeps it in step with later intents.
 * When the activity is reused, onNewIntent stores the new intent with setIntent, so getIntent
 * returns it, and forwards it to the fragment through updateFromIntent.
 */
package com.mivodor.mobileclient.notifications;

import android.content.Intent;
import android.os.Bundle;

import app.messaging.MessageFragment;

import com.mivodor.mobileclient.mitel.R;

import androidx.appcompat.app.AppCompatActivity;

public class MessageActivity extends AppCompatActivity {
    private MessageFragment messageFragment;

    private void forwardIntent(Intent intent) {
        messageFragment.updateFromIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        messageFragment = MessageFragment.newInstance(getIntent());

        getSupportFragmentManager().beginTransaction().replace(R.id.message_activity_layout, messageFragment, "messageFragment").commit();

        setTitle("");
    }


    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        forwardIntent(intent);
    }
}
