/*
 * Renders each media item as a dialog row with its title, a remotely loaded image and an optional
 * badge. The image URL is the item's media path, prefixed with the stored media base URL unless it
 * already starts with "http". Rows are recycled through a ViewHolder kept in the row's tag, and
 * Picasso loads each image asynchronously into the row's image view.
 */
package app.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mivodor.mobileclient.mitel.R;

import java.util.List;

import app.cloudapi.PreferenceStore;
import app.store.MediaItem2;

public class MediaListAdapter extends ArrayAdapter<MediaItem2> {

    /**
     * Built once per adapter from the stored media base setting with "/" appended, so relative
     * paths join without their own leading slash.
     */
    private String baseUrl;

    public MediaListAdapter(Context context, List<MediaItem2> objects) {
        super(context, R.layout.select_dialog_item_icons, objects);
        // With a stored base B, a media path "img/a.png" later resolves to "B/img/a.png".
        baseUrl = PreferenceStore.getStringSetting(context, "MediaBaseURIKey") + "/";
    }

    @Override public View getView(
            final int position, final View convertView, final ViewGroup parent)
    {

        // Only a freshly inflated row gets a new ViewHolder; a recycled convertView already
        // carries one in its tag.
        ViewHolder viewHolder;
        View rowView = convertView;
        if (rowView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.select_dialog_item_icons, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = rowView.findViewById(android.R.id.text1);
            viewHolder.image = rowView.findViewById(android.R.id.icon);
            viewHolder.badge= rowView.findViewById(android.R.id.icon2);

            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)rowView.getTag();
        }

        MediaItem2 item = getItem(position);

        viewHolder.title.setText(item.getTitleText());

        // Relative paths are resolved against the media base URL
        String mediaUrl = item.getMediaPath();
        // Both "http" and "https" paths pass this test and are used unchanged; anything else is
        // treated as relative to baseUrl.
        if (!mediaUrl.startsWith("http")) {
            mediaUrl = baseUrl + mediaUrl;
        }

        // fit() scales the image to the view's measured size and centerCrop() fills it without
        // distortion; loading into a recycled view replaces any earlier request for that same
        // view.
        Picasso.get().load(mediaUrl)
                .fit()
                .centerCrop()
                .into(viewHolder.image);

        // INVISIBLE keeps the badge's space reserved on rows without a badge.
        viewHolder.badge.setVisibility(!item.hasBadge() ? View.INVISIBLE : View.VISIBLE);

        return rowView;
    }

    /**
     * Holds a row's title, image and badge views so rebinding skips the view lookups.
     */
    private static class ViewHolder
    {
        private TextView title;
        private ImageView image;
        private ImageView badge;
    }
}
