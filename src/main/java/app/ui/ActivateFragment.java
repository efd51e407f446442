/*
 * Lists the sender's triggers from Realm, sorted by name, and routes a tapped trigger to compose,
 * to a detail pane or to row selection. The layout decides between one and two panes: a detail
 * container means the right side hosts compose, the activate fragment or a placeholder. Trigger
 * data is refreshed by asking CloudApi to update, and the list reloads when the triggers-updated
 * local broadcast arrives; the receiver for it is registered in onResume and removed in onPause.
 * The Realm instance from onCreateView must exist before any reload.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.triggers.ComposeActivity;
import com.mivodor.mobileclient.triggers.ComposeFragment;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.store.MediaItem2;

/**
 * The Activate tab: the sender's triggers by name. A plain trigger is sent from its selected row
 * (or from the detail pane in the two-pane layout); a trigger with options opens compose.
 */
public class ActivateFragment extends Fragment implements LoadingListener {
    private Realm realm;
    private View rootView;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private TriggerAdapter adapter;
    private BroadcastReceiver receiver;

    /**
     * True only in the two-pane layout, where the inflated view contains the detail container.
     */
    private boolean hasDetailContainer() {
        return rootView.findViewById(R.id.activate_detail_fragment_container) != null;
    }

    /**
     * Each reload builds a new adapter over a fresh query of non-assistance triggers, so any row
     * selection the old adapter held is dropped.
     */
    private void loadTriggers() {
        RealmResults<MediaItem2> triggers = realm.where(MediaItem2.class)
                .equalTo("assistance", false)
                .sort("name", Sort.ASCENDING)
                .findAll();
        adapter = new TriggerAdapter(getContext(), triggers, (MainActivity) getActivity());
        listView.setAdapter(adapter);
    }

    private void showDetail(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.activate_detail_fragment_container, fragment)
                .commit();
    }

    private void openTrigger(MediaItem2 trigger, int position) {
        Intent intent = new Intent(getContext(), ComposeActivity.class);
        // Only the trigger id travels in the intent; compose and the activate fragment look the
        // trigger up from it.
        intent.putExtra("TriggerId", trigger.getTriggerId());

        // Any title, message, media or location option means the user must fill something in
        // first, so compose opens: inside the pane in two-pane mode, otherwise as its own
        // activity.
        if (trigger.hasTitleOption() || trigger.hasMessageOption() || trigger.hasMediaOption() || trigger.hasLocationOption()) {
            if (hasDetailContainer()) {
                showDetail(ComposeFragment.newInstance(intent));
            } else {
                startActivity(intent);
            }
        } else if (hasDetailContainer()) {
            TriggerActivateFragment activateFragment = TriggerActivateFragment.newInstance();
            showDetail(activateFragment);
            // Runs the replace at once so the new fragment is attached before it is handed the
            // intent.
            getChildFragmentManager().executePendingTransactions();
            activateFragment.setTriggerFromIntent(intent);
        } else {
            // In one-pane mode a plain trigger is sent from its row, so the row is only marked
            // selected here.
            adapter.setSelectedPosition(position);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // Leaving a detail (cancel) empties the pane; sending leaves it as is.
        if (loading && hasDetailContainer()) {
            // The placeholder replaces whatever detail was shown.
            showDetail(new NoTriggerFragment());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Triggers are requested again each time the tab becomes visible; the list changes
            // only when the update broadcast arrives.
            CloudApi.getInstance().updateTriggers();
        }
    }

    @Override
    public void onResume() {
        // A new receiver is made on each resume and unregistered in onPause, so registrations
        // never pile up.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadTriggers();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.triggersUpdatedAction);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);

        // Loads the stored triggers at once instead of waiting for the next broadcast.
        loadTriggers();
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        realm = Realm.getDefaultInstance();
        rootView = inflater.inflate(R.layout.activate_fragment, container, false);
        listView = rootView.findViewById(R.id.activate_list);

        refreshLayout = rootView.findViewById(R.id.activate_list_swipe);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CloudApi.getInstance().updateTriggers();
                // The spinner stops right away; the refreshed triggers arrive through the
                // broadcast, not here.
                refreshLayout.setRefreshing(false);
            }
        });

        // On recreation the child fragment manager restores the previous detail itself, so the
        // placeholder is added only on a fresh start.
        if (hasDetailContainer() && savedInstanceState == null) {
            showDetail(new NoTriggerFragment());
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTrigger(adapter.getItem(position), position);
            }
        });

        return rootView;
    }
}
