/*
 * Lists stored site results newest first, lets the user narrow them to one site, and opens a
 * disclosed result either in an inline detail pane or in a separate activity. onCreateView opens
 * the Realm and wires the views, and onResume then loads the sites, so the Realm and views exist
 * before any query runs. A local broadcast receiver, registered in onResume and removed in
 * onPause, reloads the sites and the list whenever results are updated. Swipe refresh and becoming
 * visible only ask CloudApi for an update. Site choices from loadSites or the dialog all go
 * through filterBySite, which rebuilds the adapter.
 */
package app.results;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.results.ResultDetailActivity;
import com.mivodor.mobileclient.results.ResultDetailFragment;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import timber.log.Timber;

import java.util.HashSet;
import java.util.Set;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.store.SiteResult;
import results.ResultDetailHost;

public class ResultsFragment extends Fragment implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, ResultDetailHost {
    private View rootView;
    private ListView resultsList;
    private SwipeRefreshLayout swipeRefresh;
    private ResultAdapter adapter;
    private ResultDetailFragment detailFragment;
    private NoResultFragment detailPlaceholder;

    private RelativeLayout siteLayout;
    private TextView siteText;
    private ImageView siteIcon;
    /**
     * Distinct site names from the last load; the selector dialog only opens when there are two or
     * more.
     */
    private String[] sites = new String[0];
    /**
     * "All Sites" is a sentinel that filterBySite treats as no site condition; any other value
     * must match a stored site exactly.
     */
    private String selectedSite = "All Sites";

    private BroadcastReceiver receiver;

    private Realm realm;

    /**
     * A two-pane layout is recognised by the detail container view being present in the inflated
     * layout.
     */
    private boolean hasDetailContainer() {
        return rootView.findViewById(R.id.result_detail_fragment_container) != null;
    }

    private void showSiteDialog() {
        // With zero or one site there is nothing to choose, so touches on the selector do nothing.
        if (sites.length < 2) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select Site");
        // Choosing an item calls onClick on this fragment with the item's index into sites.
        builder.setItems(sites, this);
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void filterBySite(String site) {
        selectedSite = site;
        siteText.setText(selectedSite);

        RealmQuery<SiteResult> query = (selectedSite.equals("All Sites"))
                ? realm.where(SiteResult.class)
                : realm.where(SiteResult.class).equalTo("site", selectedSite);

        // Sorting by sentDate descending puts the newest result first; each filter builds a new
        // adapter rather than changing the old one's data.
        RealmResults<SiteResult> list = query.sort("sentDate", Sort.DESCENDING).findAll();
        adapter = new ResultAdapter(getContext(), list, (MainActivity) getActivity());
        resultsList.setAdapter(adapter);
    }

    private void loadSites() {
        // Only records that have a site are counted, one per distinct site value.
        RealmResults<SiteResult> results = realm.where(SiteResult.class)
                .equalTo("hasSite", true)
                .distinct("site")
                .findAll();
        Set<String> siteSet = new HashSet<>();
        siteSet.clear();
        for (SiteResult r : results) {
            siteSet.add(r.getSite());
            // After the loop selectedSite holds the last site seen, which matters only when there
            // is exactly one: for sites {North} the list is filtered to North. With no sites,
            // selectedSite keeps its previous value.
            selectedSite = r.getSite();
        }
        sites = siteSet.toArray(new String[siteSet.size()]);
        // With more than one site the selector is offered and all sites are shown
        if (sites.length > 1) {
            siteIcon.setVisibility(View.VISIBLE);
            selectedSite = "All Sites";
        }
        else {
            // A single site or none hides the icon, matching showSiteDialog's refusal to open.
            siteIcon.setVisibility(View.INVISIBLE);
        }
        filterBySite(selectedSite);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible, such as when paged into view, requests fresh results; the list itself
        // updates when the results-updated broadcast arrives.
        if (isVisibleToUser) {
            CloudApi.getInstance().updateResults();
        }
    }

    @Override
    public void onResume() {
        // A new receiver is made on every resume and removed in onPause, so only one is registered
        // while the fragment is resumed.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadSites();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.resultsUpdatedAction);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);

        // Loads at once as well, since updates broadcast while paused were not received.
        loadSites();
        super.onResume();
    }

    public void showDetailPlaceholder() {
        // A new placeholder replaces whatever occupies the detail pane, including an open detail
        // fragment.
        detailPlaceholder = new NoResultFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.result_detail_fragment, detailPlaceholder).commit();
    }

    /**
     * The inline detail closes into the empty detail pane.
     */
    @Override
    public void closeActivity(boolean hard) {
        showDetailPlaceholder();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Resetting to the sentinel shows results from every site.
        filterBySite("All Sites");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is a position in the same sites array that was passed to setItems.
        String selected = sites[which];
        Timber.d("Site selected: %s", selected);
        filterBySite(selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opened before any query; loadSites and filterBySite both use it.
        realm = Realm.getDefaultInstance();
        rootView = inflater.inflate(R.layout.results_fragment, container, false);

        resultsList = rootView.findViewById(R.id.results_list);

        siteText = rootView.findViewById(R.id.siteText);
        siteIcon = rootView.findViewById(R.id.siteSelectIcon);

        swipeRefresh = rootView.findViewById(R.id.results_list_swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CloudApi.getInstance().updateResults();
                // The spinner stops right after the request; new rows arrive later through the
                // broadcast receiver.
                swipeRefresh.setRefreshing(false);
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        siteLayout = rootView.findViewById(R.id.siteLayout);
        siteLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event opens the dialog; returning true consumes every touch,
                // so the layout receives the whole gesture after the first down event.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    showSiteDialog();
                return true;
            }
        });

        // In two-pane layouts the detail pane starts with the empty placeholder.
        if (hasDetailContainer()) {
            showDetailPlaceholder();
        }

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                try {
                    final SiteResult result = adapter.getItem(position);
                    // Taps on undisclosed results are ignored; their rows show no arrow.
                    if (result.isDisclosed()) {
                        Intent intent = new Intent(getContext(), ResultDetailActivity.class);
                        // The instance id is the only data passed; the same intent drives both the
                        // activity and the inline fragment.
                        intent.putExtra("InstanceId", result.getInstanceId());

                        if (hasDetailContainer()) {
                            // One detail fragment is kept and reused; later taps swap it back in
                            // and hand it the new intent.
                            if (detailFragment == null) {
                                detailFragment = ResultDetailFragment.newInstance(intent);
                            }
                            getChildFragmentManager().beginTransaction().replace(R.id.result_detail_fragment, detailFragment).commit();
                            detailFragment.handleIntent(intent);
                        } else {
                            startActivity(intent);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while opening a result is logged, and the list stays as it was.
                    Timber.e(ex);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // Removing the receiver made in onResume stops reloads while the fragment is not in the
        // foreground.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The Realm opened in onCreateView closes with the view that its queries fill.
        realm.close();
        super.onDestroyView();
    }
}
