/*
 * List adapter over a live Realm collection of triggers. At most one row, the one at
 * selectedPosition, is drawn as an activation row with cancel and send buttons; every other row
 * shows the trigger's name, icon and option indicators. Selecting or clearing a row rebinds the
 * whole list. Send builds an ActivationMessage and, when the trigger requires one, asks for a
 * numeric security code in a dialog. The message then goes to the cloud API while the hosting
 * MainActivity shows progress.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.cloudapi.CloudApi;
import app.cloudapi.PreferenceStore;
import app.store.MediaItem2;

import com.squareup.picasso.Picasso;
import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.MyApplication;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ActivationMessage;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

class TriggerAdapter extends RealmBaseAdapter<MediaItem2> implements Filterable {
    private Context context;
    /**
     * Used only to show progress when an activation is sent.
     */
    private MainActivity activity;

    TriggerAdapter(Context context, OrderedRealmCollection<MediaItem2> data, MainActivity activity) {
        super(data);
        this.context = context;
        this.activity = activity;
    }

    private class TriggerViewHolder {
        TextView nameView;
        ImageView iconView;
        ImageView disclosureView;
        ImageView locationView;
        Button cancelButton;
        Button sendButton;

        /**
         * Called only for normal rows. Activation rows have no name, icon or indicator views, so
         * their holder leaves those fields null.
         */
        public void bind(final MediaItem2 trigger) {
            nameView.setText(trigger.getName());
            String url = trigger.getIconPath();
            // Example: the path icons/a.png with base URI B becomes B/icons/a.png, while any path
            // starting with http, https included, is used as is.
            if (!url.startsWith("http"))
                url = PreferenceStore.getStringSetting(context, "MediaBaseURIKey") + "/" + url;
            Picasso.get().load(url)
                .transform(new CircleTransform(Color.LTGRAY))
                .into(iconView);
            boolean showActivationUI = false;
            // The disclosure arrow shows when the trigger has any of the title, message, media or
            // location options; INVISIBLE still reserves the view's space.
            if ((trigger.hasTitleOption()) || (trigger.hasMessageOption()) || (trigger.hasMediaOption()) || trigger.hasLocationOption()) showActivationUI = true;
            disclosureView.setVisibility(showActivationUI ? View.VISIBLE : View.INVISIBLE);
            locationView.setVisibility(trigger.hasLocationOption() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * -1 means no row is expanded; any other value is the adapter position drawn with
     * trigger_row_activate.
     */
    private int selectedPosition = -1;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinding every row is what swaps the layouts, since getView picks each row's layout
        // from selectedPosition.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TriggerViewHolder holder;
        final MediaItem2 trigger = adapterData.get(position);
        // A fresh view is inflated on every call instead of reusing convertView, so a recycled row
        // of the other layout is never bound to the wrong holder.
        if (position == selectedPosition) {
            convertView =
                LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trigger_row_activate, parent, false);
            holder = new TriggerViewHolder();
            holder.cancelButton =
                convertView.findViewById(R.id.trigger_row_cancel);
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(-1);
                }
            });
            holder.sendButton =
                convertView.findViewById(R.id.trigger_row_send);
            holder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivationMessage message = new ActivationMessage();
                    message.TriggerId = trigger.getTriggerId();
                    message.Title = "";
                    message.Body = "";
                    // Unlike TriggerActivateFragment, this message also sets Coordinates and
                    // Elevation to empty strings.
                    message.Coordinates = "";
                    message.Elevation = "";
                    message.Prompt = PreferenceStore.getStringSetting(context, "AdminName");
                    confirmSend(trigger, message);
                    // The row collapses as soon as confirmSend returns, even while a security code
                    // dialog is still open.
                    setSelectedPosition(-1);
                }

            });
            convertView.setTag(holder);
        } else {
            convertView =
                LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trigger_row, parent, false);
            holder = new TriggerViewHolder();
            holder.nameView =
                convertView.findViewById(R.id.trigger_row_name);
            holder.iconView = convertView.findViewById(R.id.trigger_row_icon);
            holder.disclosureView =
                convertView.findViewById(R.id.trigger_row_disclosure);
            holder.locationView =
                convertView.findViewById(R.id.trigger_row_location);
            // Tints the disclosure drawable dark grey with SRC_IN, which keeps its shape and
            // replaces its colour.
            holder.disclosureView.getDrawable().setColorFilter(MyApplication.getInstance().getResources().getColor(R.color.darkgray), PorterDuff.Mode.SRC_IN);
            convertView.setTag(holder);
            holder.bind(trigger);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }


    /**
     * Without a security code requirement the message goes straight to sendMessage; otherwise a
     * dialog asks for a numeric, password-style code.
     */
    private void confirmSend(final MediaItem2 trigger, final ActivationMessage activationMessage) {
        if (trigger.isSecurityCodeRequired()) {
            final EditText input;
            androidx.appcompat.app.AlertDialog.Builder alert =
                new androidx.appcompat.app.AlertDialog.Builder(context);
            alert.setTitle("Security Code Required");
            alert.setMessage("Please enter required security code");
            input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            alert.setView(input);
            alert.setPositiveButton(
                "Send",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // An empty entry closes this dialog and calls confirmSend again, so a new
                        // dialog opens until a code is entered or Cancel is pressed.
                        if ((value == null) || (value.equals(""))) {
                            confirmSend(trigger, activationMessage);
                        } else {
                            // The entered code is carried on the message built in getView.
                            activationMessage.SecurityCode = value;
                            sendMessage(activationMessage);

                        }
                    }
                }
            );
            alert.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog, and nothing is sent.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
            );
            alert.create().show();
        } else {
            sendMessage(activationMessage);
        }
    }

    private void sendMessage(ActivationMessage message) {
        // Progress is shown on MainActivity, and the API call's result is not read here.
        activity.showProgress("Activating notification");
        CloudApi.getInstance().activate(message, false);
    }
}
