package com.mivodor.mobileclient.results;

import android.content.Intent;
import android.os.Bundle;

import com.mivodor.mobileclient.mitel.R;

import androidx.appcompat.app.AppCompatActivity;

import results.ResultDetailHost;

/**
 * Hosts the result detail map fragment.
 */
public class ResultDetailMapActivity extends AppCompatActivity implements ResultDetailHost {
    private ResultDetailMapFragment mapFragment;

    /**
     * The map fragment will display the result. All the view logic is in the fragment.
     */
    private void passIntentToFragment(Intent intent) {
        mapFragment.loadResponse(intent);
    }

    /**
     * The hard flag is ignored; this always just finishes.
     */
    public void closeActivity(boolean hard) {
        finish();
    }

    /**
     * Back closes the activity.
     * */
    @Override
    public void onBackPressed() {
        closeActivity(true);
    }

    /**
     * onCreate. Load the layout and hand the intent to the fragment.
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result_detail_map);

        // The map fragment comes from the layout set above, so this lookup must follow
        // setContentView.
        mapFragment = (ResultDetailMapFragment)getSupportFragmentManager().findFragmentById(R.id.result_detail_map_fragment_container);

        // The launching intent must carry a serialized "Response" extra, which the fragment reads
        // straight away.
        this.passIntentToFragment(this.getIntent());
    }
}
