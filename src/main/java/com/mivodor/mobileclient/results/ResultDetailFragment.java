package com.mivodor.mobileclient.results;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cloudapi.CamelCaseSplitter;
import app.cloudapi.CloudApi;
import app.cloudapi.ResultDetailListener;
import app.results.ResultCallback;
import results.ResultDetailHost;
import app.store.NotificationStore;
import app.store.SiteResult;

import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ResultDetail;
import com.mivodor.mobileclient.models.ResultDetailResponse;

import app.logging.Logger;

import java.text.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * ResultDetailFragment - a detailed view of a result set that was delivered to this mobile device
 * The user can tap on items in the list view to see the location of a user
 */
public class ResultDetailFragment extends Fragment implements ResultDetailListener, ResultCallback, ResultDetailHost {
    // Remember the swipe refresh view so we can stop refreshing
    private SwipeRefreshLayout swipeRefresh;

    // Reference to the main content view
    private View rootView;

    // Points to the parent fragment or activity that hosts us
    private ResultDetailHost callback;

    // runtime broadcast listener
    private BroadcastReceiver receiver;

    private TextView nameView;
    private TextView sentDateView;
    private TextView statusView;

    // Mapping results to a list
    private ResultDetailAdapter adapter;

    private Context context;

    // The result detail we're using as our backing dataset
    private ResultDetail detail = new ResultDetail();

    // Content fragment to display on map
    private ResultDetailMapFragment mapFragment;

    private SiteResult instance;

    public static ResultDetailFragment newInstance(Intent intent) {
        ResultDetailFragment fragment;

        fragment = new ResultDetailFragment();
        fragment.instance = NotificationStore.getResult(intent.getStringExtra("InstanceId"));
        return fragment;
    }

    /**
     * Use the map container in the view hierarchy to check if we need
     * to open an activity with a map on top, or put the map fragment on
     * the same screen as the result data.
     */
    private boolean hasMapContainer() {
        return rootView.findViewById(R.id.result_detail_map_fragment_container) != null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Update the dataset so the list can refresh.
     */
    @Override
    public void onResultDetail(ResultDetail data) {
        // This callback may run off the main thread, so the adapter is only touched inside the
        // posted runnable.
        detail = data;
        // The context is set in onCreateView, so a reply that arrives before the view is created would fail
        // here.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // UI thread here
                adapter.setDetail(detail);
            }
        });
    }

    /**
     * Startup when intent is passed.
     */
    public void handleIntent(Intent intent) {
        // The store lookup may return null for an unknown or missing id, and loadDetails then does
        // nothing.
        instance = NotificationStore.getResult(intent.getStringExtra("InstanceId"));
        loadDetails();

    }

    /**
     * Get the latest data from CloudApi.
     */
    public void loadDetails() {
        // With no result instance the header texts stay as they are and no request is sent.
        if (instance == null)
            return;

        nameView.setText(instance.getName());
        sentDateView.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(instance.getSentDate()));
        // The status is split from camel case into separate words before display.
        statusView.setText("STATUS: " + CamelCaseSplitter.splitCamelCase(instance.getStatus()));

        // The reply arrives through onResultDetail, which swaps the dataset on the main thread.
        CloudApi.getInstance().fetchResultDetail(instance.getInstanceId(), this);
    }

    /**
     * onResult. When a user is tapped, this view will display a map centered on the user's location - either on the
     * fragment on this screen (when the layout has a map container), or on another Activity.
     */
    @Override
    public void onResult(ResultDetailResponse data) {
        Intent resultIntent;

        try {
            // The same intent feeds both the in-screen map fragment and the separate map activity,
            // so both read the "Response" extra.
            resultIntent = new Intent(getContext(), ResultDetailMapActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("Response", data);
            resultIntent.putExtras(b);

            // Handle fragments vs activities for a map
            if (hasMapContainer()) {
                // Only set up the fragment if it's not there already.
                if (mapFragment == null) {
                    mapFragment = ResultDetailMapFragment.newInstance(resultIntent);
                }

                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.result_detail_map_fragment, mapFragment)
                        .commit();

                // This runs after the transaction is queued, so a reused fragment also gets the
                // tapped response.
                mapFragment.loadResponse(resultIntent);
            } else {
                startActivity(resultIntent);
            }
        } catch (Exception ex) {
            // Any failure while opening the map is logged and the tap is dropped, with no change
            // to the list.
            Logger.logException(ex);
        }
    }

    /**
     * The inline map closes the way this fragment's own host closes it.
     */
    @Override
    public void closeActivity(boolean hard) {
        callback.closeActivity(hard);
    }

    /**
     * Implement onFinished from interface - nothing to do here
     */
    @Override
    public void onFinished() {

    }

    /**
     * Resolve the host that owns this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A parent fragment takes priority as host; otherwise the hosting activity is used, and it
        // must implement ResultDetailHost or the cast throws.
        Object parent = getParentFragment() != null ? getParentFragment() : getActivity();

        callback = (ResultDetailHost) parent;
    }

    /**
     * One of the first things to happen. This is where we point to
     * our view XML.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Kept for later callbacks such as onResultDetail, which run after this method returns.
        context = getContext();
        rootView = inflater.inflate(R.layout.result_detail_fragment, container, false);

        nameView = rootView.findViewById(R.id.result_detail_name);
        sentDateView = rootView.findViewById(R.id.result_detail_sentdate);
        statusView = rootView.findViewById(R.id.result_detail_status);

        RecyclerView rvDetail = rootView.findViewById(R.id.result_detail_list);
        rvDetail.setLayoutManager(new LinearLayoutManager(context));

        // The adapter starts with an empty detail, so the list shows no rows until a reply
        // arrives.
        adapter = new ResultDetailAdapter(context, this, detail);

        rvDetail.setAdapter(adapter);


        swipeRefresh = rootView.findViewById(R.id.results_detail_swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDetails();
                // The spinner stops straight away, because the reload is asynchronous and this
                // does not wait for the reply.
                swipeRefresh.setRefreshing(false);
            }
        });

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Last command before returning
        loadDetails();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The receiver field is never assigned in this class, so what is unregistered here is
        // whatever that field holds.
        LocalBroadcastManager
                .getInstance(getContext())
                .unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
