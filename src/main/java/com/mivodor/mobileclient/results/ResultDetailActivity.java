package com.mivodor.mobileclient.results;

import android.content.Intent;
import android.os.Bundle;

import com.mivodor.mobileclient.mitel.R;

import androidx.appcompat.app.AppCompatActivity;

import results.ResultDetailHost;

/**
 * Hosts the result detail fragment.
 */
public class ResultDetailActivity extends AppCompatActivity implements ResultDetailHost {

    private ResultDetailFragment resultFragment;



    /**
    * The results fragment will display the results. All the view logic is in the fragment.
    *
    * */
    private void passIntentToFragment(Intent intent) {
        resultFragment.handleIntent(intent);
    }

    /**
     * The hard flag is ignored; every caller simply finishes the activity.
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

        setContentView(R.layout.activity_result_detail);

        // The fragment is looked up by its container id in the layout just set, so this has to
        // follow setContentView; with any other layout the lookup may return null and the next
        // call fails.
        resultFragment = (ResultDetailFragment)getSupportFragmentManager().findFragmentById(R.id.result_detail_fragment_container);

        // The launching intent carries the "InstanceId" extra that the fragment resolves into the
        // result to show.
        this.passIntentToFragment(this.getIntent());
    }
}
