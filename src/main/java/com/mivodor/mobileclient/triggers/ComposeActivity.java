package com.mivodor.mobileclient.triggers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.mitel.R;

import app.ui.LoadingListener;

/**
 * Hosts a ComposeFragment declared in the layout; leaving the screen always goes through
 * setLoading so back navigation and the listener share one exit path.
 */
public class ComposeActivity extends AppCompatActivity implements LoadingListener {

  private ComposeFragment fragment;

  /**
   * Forwards a new intent to the fragment
   *
   * @param intent The Intent to forward
   */
  private void forwardIntent(Intent intent) {
    fragment.updateTrigger(intent);
  }

  /**
   * Opens the main screen when this activity is the root of its task, then closes this activity.
   *
   * @param isLoading not used here
   */
  @Override
  public void setLoading(boolean isLoading) {
    // When nothing is behind this screen in its task, finishing alone would leave the user with no
    // screen, so the main screen is started first.
    if (isTaskRoot()) {
      startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }
    finish();
  }

  /**
   * Back navigation leaves the composer the same way as the listener callback.
   */
  @Override
  public void onBackPressed() {
    setLoading(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_compose);
    // Looked up after setContentView, since the fragment only exists once the layout is inflated;
    // forwardIntent relies on it being non-null.
    fragment =  (ComposeFragment) getSupportFragmentManager().findFragmentById(R.id.compose_activity_fragment_container);
    forwardIntent(getIntent());
  }
}
