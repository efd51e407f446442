/*
 * Fragment that shows one selected trigger's icon and name, with cancel and send buttons that
 * report to the parent fragment; send also asks the cloud API to activate the trigger. The trigger
 * comes from setTriggerFromIntent, which looks up the TriggerId extra in NotificationStore.
 * refresh redraws the view when the trigger is set, when the view is created and when the fragment
 * resumes. Send shows a progress HUD, and a local broadcast receiver dismisses it when an
 * activation success or failure action arrives.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.cloudapi.PreferenceStore;
import app.logging.Logger;
import app.store.MediaItem2;
import app.store.NotificationStore;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ActivationMessage;

public class TriggerActivateFragment extends Fragment implements View.OnClickListener {
    private BroadcastReceiver receiver;
    /**
     * Non-null only while the HUD is shown; hideProgress clears it, so a second broadcast does
     * nothing.
     */
    private KProgressHUD progressDialog;
    private Button cancelButton, sendButton;
    private ImageView iconView;
    private TextView nameView;
    /**
     * Set in onCreate from the parent fragment, which therefore must implement LoadingListener.
     */
    private LoadingListener listener;
    private MediaItem2 trigger;

    public static TriggerActivateFragment newInstance() {
        return new TriggerActivateFragment();
    }

    private void showProgress(String message) {
        // The HUD cannot be cancelled, so it stays up until hideProgress runs on an activation
        // broadcast.
        progressDialog =
            KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setDetailsLabel(message)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void setTriggerFromIntent(Intent intent) {
        String triggerId = intent.getStringExtra("TriggerId");
        this.trigger = NotificationStore.getTrigger(triggerId);
        refresh();
    }

    public void refresh() {
        // Does nothing until a trigger has been set, so the calls from onResume and onCreateView
        // do no work before setTriggerFromIntent.
        if (trigger == null) return;
        // Relative icon paths get the base URI; ones starting with http are used as is, as in
        // TriggerAdapter.
        String url = trigger.getIconPath();
        if (!url.startsWith("http"))
            url = PreferenceStore.getStringSetting(getContext(), "MediaBaseURIKey") + "/" + url;
        // Picasso loads asynchronously and shows the logo while loading and on error; the loaded
        // icon is tinted dark grey by CircleTransform.
        Picasso.get().load(url)
            .transform(new CircleTransform(Color.DKGRAY))
            .error(R.drawable.logo)
            .placeholder(R.drawable.logo)
            .into(iconView);
        nameView.setText(trigger.getName());
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            // Cancel passes true to the listener and send passes false; the parent decides what
            // each value means.
            listener.setLoading(true);
        } else if (v == sendButton && trigger != null) {
            ActivationMessage message = new ActivationMessage();
            message.TriggerId = trigger.getTriggerId();
            // Title and body are sent empty, and the prompt carries the AdminName setting.
            message.Title = "";
            message.Body = "";
            message.Prompt = PreferenceStore.getStringSetting(getContext(), "AdminName");
            showProgress("Activating notification");
            listener.setLoading(false);

            // The call's result is not read here; the HUD is dismissed by the broadcast receiver
            // instead.
            CloudApi.getInstance().activate(message, false);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParentFragment returns null when an activity hosts this fragment directly, and the
        // cast fails if the parent does not implement LoadingListener.
        listener = (LoadingListener) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.trigger_activate_fragment, container, false);
        iconView = view.findViewById(R.id.compose_icon);
        nameView = view.findViewById(R.id.compose_name);
        cancelButton = view.findViewById(R.id.trigger_row_cancel);
        cancelButton.setOnClickListener(this);
        sendButton = view.findViewById(R.id.trigger_row_send);
        sendButton.setOnClickListener(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("broadcasterReceiver: " + intent.getAction());
                if (
                    intent.getAction() == BroadcastHelper.activationFailureAction ||
                        intent.getAction() == BroadcastHelper.activationSuccessAction) {
                    hideProgress();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.activationFailureAction);
        filter.addAction(BroadcastHelper.activationSuccessAction);
        // Registered here and unregistered in onDestroyView, so each view has one receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);


        refresh();


        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters through getContext(), so this must run while the fragment is still attached.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

}
