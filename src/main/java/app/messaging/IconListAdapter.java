/*
 * Renders each response option as a row of a selection dialog: the option's name, an icon that is
 * always hidden, and a badge shown only when the option asks for a location. Rows are recycled
 * through a ViewHolder kept in each row's tag, so the child views are looked up once per inflated
 * row.
 */
package app.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivodor.mobileclient.mitel.R;

import java.util.List;

import app.cloudapi.PreferenceStore;
import app.store.ResponseItem;

public class IconListAdapter extends ArrayAdapter<ResponseItem> {

    private String baseUrl;

    public IconListAdapter(Context context, List<ResponseItem> objects) {
        super(context, R.layout.select_dialog_item_icons, objects);
        baseUrl = PreferenceStore.getStringSetting(context, "MediaBaseURIKey") + "/";
    }

    /**
     * Reuses convertView when the list offers one; only a fresh row is inflated and gets its
     * ViewHolder, so each bind only sets text and visibility.
     */
    @Override public View getView(
            final int position, final View convertView, final ViewGroup parent)
    {

        ViewHolder viewHolder;
        View rowView = convertView;
        if (rowView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the list adds the returned row to the parent itself.
            rowView = inflater.inflate(R.layout.select_dialog_item_icons, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = rowView.findViewById(android.R.id.text1);
            viewHolder.icon = rowView.findViewById(android.R.id.icon);
            viewHolder.badge= rowView.findViewById(android.R.id.icon2);

            rowView.setTag(viewHolder);
        }
        else
        {
            // Recycled rows come from this method, so their tag always holds the ViewHolder set
            // when they were inflated.
            viewHolder = (ViewHolder)rowView.getTag();
        }

        ResponseItem item = getItem(position);

        viewHolder.title.setText(item.getNameText());
        // Set on every bind rather than once at inflation, so a recycled row never keeps a visible
        // icon.
        viewHolder.icon.setVisibility(View.GONE);

        // An invisible badge keeps its space, so row text stays aligned.
        viewHolder.badge.setVisibility(!item.isLocationRequested() ? View.INVISIBLE : View.VISIBLE);

        return rowView;
    }

    /**
     * Caches a row's three child views so they are not searched again when the row is rebound.
     */
    private static class ViewHolder
    {
        private TextView title;
        private ImageView icon;
        private ImageView badge;
    }
}
