/*
 * Lists stored notifications that are not dismissed, newest first, from a Realm instance that
 * lives from onCreateView to onDestroyView. Pull-to-refresh, becoming visible and resuming after
 * more than a minute ask CloudApi to fetch fresh data. A tap opens the message and a confirmed
 * long press marks the notification dismissed. On layouts with a detail pane, the message, compose
 * form or an empty placeholder is swapped into that pane as a child fragment; otherwise an intent
 * starts a separate screen.
 */
package app.messaging;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.mivodor.mobileclient.MyApplication;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.notifications.MessageActivity;
import com.mivodor.mobileclient.triggers.ComposeFragment;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import app.cloudapi.CloudApi;
import app.logging.Logger;
import app.store.Notification;
import app.ui.LoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NotificationsFragment extends Fragment implements LoadingListener, android.view.View.OnLayoutChangeListener {

    /**
     * Opened in onCreateView and closed in onDestroyView, so queries and writes are only valid
     * while the view exists.
     */
    private Realm              realm;

    private NotificationAdapter adapter;
    private SwipeRefreshLayout  refreshLayout;
    private BroadcastReceiver   receiver;

    private View                rootView;
    private ListView            listView;
    /**
     * Starts at the epoch, so the first onResume always finds it older than a minute and
     * refreshes; onPause then sets it to the pause time.
     */
    private Date                lastRefresh;
    private ArrayList<Runnable> postInitializationActions = new ArrayList<Runnable>();

    /**
     * These three fields hold the last child fragment placed in the detail pane; they are fields
     * of the fragment instance, so they outlive a rebuilt view.
     */
    private MessageFragment messageFragment;
    private NoMessageFragment emptyFragment;
    private ComposeFragment composeFragment;

    public NotificationsFragment() {
        super();
        lastRefresh = new Date(0);
    }

    // True when the layout has a pane for message details
    private boolean hasDetailContainer() {
        // Returns false before onCreateView has inflated rootView, so the pane methods fall back
        // to the single-pane path.
        return rootView != null && rootView.findViewById(R.id.notifications_message_fragment_container) != null;
    }

    /**
     * Marks the notification dismissed instead of deleting it; the list's query only keeps rows
     * whose dismissed flag is false, so the row drops out of those results. If the write throws,
     * the open transaction is cancelled and nothing changes.
     */
    private void removeNotification(Notification notification) {
        try {
            realm.beginTransaction();
            notification.setDismissedValue(true);
            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Records when the list stopped being active, so onResume can decide whether the data is
        // stale.
        lastRefresh = new Date();
    }
    @Override
    public void setMenuVisibility(boolean isVisibleToUser)
    {
        super.setMenuVisibility(isVisibleToUser);
        // Each time the page becomes visible, fresh notifications and panic state are requested;
        // hiding it requests nothing.
        if (isVisibleToUser) {
            CloudApi.getInstance().updateNotifications();
            CloudApi.getInstance().updatePanic();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity)(getActivity());
        activity.setSwipeLocked(true);

        // expirationDate is now minus one minute: resuming 45 seconds after a pause skips the
        // refresh, and resuming 90 seconds after a pause triggers it.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -1);
        Date expirationDate = c.getTime();
        if (lastRefresh.before(expirationDate))
        {
            Logger.log("Notification refresh due to time");
            CloudApi.getInstance().updateNotifications();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        MainActivity activity = (MainActivity)(getActivity());
        // getActivity() is null while the fragment is not attached, so the swipe lock can only be
        // set once it is attached.
        if (activity == null) {
            Logger.log("null activity");
        } else {
            activity.setSwipeLocked(isVisibleToUser);
        }
    }
    @Override
    public void onStart() { super.onStart(); }
    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * With a detail pane, the compose form replaces whatever the pane shows; without one, the
     * given activity starts the intent as a separate screen.
     */
    public void showCompose(final Intent intent, MainActivity activity)
    {
        if (hasDetailContainer())
        {
            composeFragment = ComposeFragment.newInstance(intent);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.notifications_message_fragment_container, composeFragment)
                    .commit();
        }
        else
        {
            activity.startActivity(intent);
        }
    }

    public void openNotification(final Intent intent, final int position)
    {
        // Inline detail is used only when the pane exists and this fragment is visible; otherwise
        // the message opens through the intent.
        if (hasDetailContainer() && isVisible()) {
            messageFragment = MessageFragment.newInstance(intent);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.notifications_message_fragment_container, messageFragment)
                    .commit();

            // Set selected item
            listView.post(new Runnable() {
                public void run() {
                    listView.setItemChecked(position, true);
                }
            });
        }
        else
        {
            // The same intent, carrying the notification's InstanceId, starts the message screen
            // on its own.
            startActivity(intent);
        }
    }

    public void showEmptyDetail()
    {
        // Single-pane layouts have no placeholder to show, so the call does nothing there.
        if (hasDetailContainer())
        {
            emptyFragment = new NoMessageFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.notifications_message_fragment_container, emptyFragment)
                    .commit();

        }
    }

    @Override
    public void setLoading(boolean loading)
    {
        // Only the start of loading clears the detail pane; the end of loading leaves whatever is
        // shown.
        if (loading)
        {
            showEmptyDetail();
        }
    }
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    @Override
    public void onDestroyView() {
        // The Realm opened for this view in onCreateView closes with it.
        realm.close();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view gets its own Realm instance; onDestroyView closes it, and the adapter's
        // results come from it.
        realm = Realm.getDefaultInstance();
        Context context = MyApplication.getInstance().getApplicationContext();

        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);

        listView = rootView.findViewById(R.id.notifications_list);

        // Only on a fresh start: after recreation savedInstanceState is non-null and the fragment
        // manager restores the child fragment that was in the pane.
        if (hasDetailContainer() && savedInstanceState == null)
        {
            // Show the empty detail pane
            showEmptyDetail();
        }

        CloudApi.getInstance().updatePanic();

        // Pull-To-Refresh
        refreshLayout = rootView.findViewById(R.id.notifications_list_swipe);
        // The three updates are only requested here; the spinner is stopped at once instead of
        // waiting for their results.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("swipe!");
                CloudApi.getInstance().updateNotifications();
                CloudApi.getInstance().updatePanic();
                CloudApi.getInstance().updateGeofence();
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Initial notification state
        RealmQuery<Notification> q = realm.where(Notification.class);
        // Lists only entries not flagged dismissed, newest sentAt first.
        RealmResults<Notification> notifications = q.equalTo("dismissed", false).sort("sentAt", Sort.DESCENDING).findAll();
        // The adapter is handed the query results, so a notification marked dismissed stops
        // matching the dismissed == false condition.
        adapter = new NotificationAdapter(getContext(), notifications);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Any exception while building or opening the message is caught, and the tap then
                // has no effect.
                try
                {
                    Notification notificationItem = adapter.getItem(position);

                    Intent intent = new Intent(getContext(), MessageActivity.class);
                    // The InstanceId extra identifies the notification for both the message screen
                    // and the inline message pane.
                    intent.putExtra("InstanceId", notificationItem.getInstanceIdValue());
                    openNotification(intent, position);
                } catch(Exception e) {

            }
            }
        });

        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Get selected item
                final Notification item = adapter.getItem(position);

                // Confirmation modal
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener; only the positive button dismisses,
                        // and Cancel just closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            removeNotification(item);
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Remove Notification");
                    builder.setMessage(item.getTitleText());
                builder.setPositiveButton("Remove", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener)
                        .show();

                // Returning true consumes the long press, so the list does not also deliver a
                // normal click for it.
                return true;
            }
        });

        // Keep the opened message highlighted in the list
        if (messageFragment != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        return rootView;
    }
}
