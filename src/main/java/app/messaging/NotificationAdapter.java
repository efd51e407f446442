/*
 * Fills a list of notifications from a Realm collection. A row layout is inflated only when none
 * can be reused, and its views are kept in a holder stored as the row's tag. Binding writes a
 * one-line title and body, the send time, three status icons, and a thumbnail of the first image
 * or the logo.
 */
package app.messaging;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.mivodor.mobileclient.MyApplication;
import com.mivodor.mobileclient.mitel.R;

import app.cloudapi.PreferenceStore;
import app.store.MediaItem;
import app.store.Notification;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;
import io.realm.RealmList;

import java.text.DateFormat;

class NotificationAdapter extends RealmBaseAdapter<Notification> {
    /**
     * Used to read the MediaBaseURIKey setting when building thumbnail URLs.
     */
    private Context context;

    NotificationAdapter(Context context, OrderedRealmCollection<Notification> data) {
        super(data);
        this.context = context;
    }

    private class NotificationViewHolder {
        TextView titleView;
        TextView bodyView;
        TextView sentAtView;
        ImageView viewedIcon;
        ImageView confirmedIcon;
        ImageView imageView;

        ImageView repliedIcon;


        public void bind(Notification item) {
            // Line breaks become two spaces so each text stays on one line: "a\nb" becomes "a  b",
            // and "\r\n" becomes four spaces.
            titleView.setText(item.getTitleText().replace("\n", "  ").replace("\r", "  "));
            bodyView.setText(item.getBodyText().replace("\n", "  ").replace("\r", "  "));
            sentAtView.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(item.getSentAtValue()));
            // The viewed icon works the other way round from the others: it shows until the
            // notification is marked assisted, which MessageFragment does when it binds the
            // notification. The replied and confirmed icons show only when their flags are set.
            viewedIcon.setVisibility((item.isAssistedFlag()) ? View.INVISIBLE : View.VISIBLE);

            repliedIcon.setVisibility((item.isActionedFlag()) ? View.VISIBLE : View.INVISIBLE);

            confirmedIcon.setVisibility((item.isSeenFlag()) ? View.VISIBLE : View.INVISIBLE);

            RealmList<MediaItem> list = item.getImageList();
            RequestCreator imageRequest;
            // Without an image the logo is loaded, and the logo also replaces any image that fails
            // to load.
            if (!list.isEmpty()) {
                MediaItem listItem = list.get(0);
                String mediaBaseUri = PreferenceStore.getStringSetting(context, "MediaBaseURIKey");
                String imageUrl = mediaBaseUri + "/" + listItem.getUrlText();
                imageRequest = Picasso.get().load(imageUrl);
            } else {
                imageRequest = Picasso.get().load(R.drawable.logo);
            }
            imageRequest.error(R.drawable.logo).into(imageView);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NotificationViewHolder holder;
        // Builds a holder only for a freshly inflated row. The blue tint on the viewed icon is
        // applied at that point and kept when the row is reused.
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.notification_row, parent, false);

            holder = new NotificationViewHolder();
            holder.titleView = convertView.findViewById(R.id.notification_row_title);
            holder.bodyView = convertView.findViewById(R.id.notification_row_body);
            holder.sentAtView = convertView.findViewById(R.id.notification_row_sentAt);
            holder.viewedIcon = convertView.findViewById(R.id.notification_row_viewed);
            holder.viewedIcon.getDrawable().setColorFilter(MyApplication.getInstance().getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_IN);

            holder.confirmedIcon = convertView.findViewById(R.id.notification_row_confirmed);
            holder.repliedIcon = convertView.findViewById(R.id.notification_row_replied);
            holder.imageView = convertView.findViewById(R.id.notification_row_image);
            convertView.setTag(holder);
        } else
            holder = (NotificationViewHolder) convertView.getTag();
        // While the adapter has no data the row is returned without being bound.
        if (this.adapterData != null) {
            holder.bind(this.adapterData.get(position));
        }


        return convertView;
    }
}
