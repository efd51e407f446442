/*
 * Turns a live Realm collection of SiteResult records into rows for the results list. Each call to
 * getView inflates a fresh row, fills a holder with its three views, tints the disclosure arrow
 * dark gray and binds the record at that position. The holder is stored as the row's tag. Binding
 * shows the name, a sent stamp with a long date and a medium time, and the arrow only for
 * disclosed results.
 */
package app.results;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.MyApplication;
import com.mivodor.mobileclient.mitel.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import java.text.DateFormat;

import app.store.SiteResult;

class ResultAdapter extends RealmBaseAdapter<SiteResult> implements Filterable {

    ResultAdapter(Context context, OrderedRealmCollection<SiteResult> data, final MainActivity activity) {
        super(data);
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SiteResult item = adapterData.get(position);
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.result_row, parent, false);
        final ResultViewHolder holder = new ResultViewHolder();
        holder.name = view.findViewById(R.id.result_row_name);
        holder.sentDate = view.findViewById(R.id.result_row_sentdate);
        holder.disclosure = view.findViewById(R.id.result_row_disclosure);
        // SRC_IN keeps the drawable's shape but replaces the color of its drawn pixels with the
        // darkgray color resource.
        holder.disclosure.getDrawable().setColorFilter(MyApplication.getInstance().getResources().getColor(R.color.darkgray), PorterDuff.Mode.SRC_IN);
        view.setTag(holder);
        holder.bind(item);
        return view;
    }

    private class ResultViewHolder {
        TextView name;
        TextView sentDate;
        ImageView disclosure;

        void bind(final SiteResult item) {
            name.setText(item.getName());
            // The date and time follow the device's default locale and time zone.
            sentDate.setText("Sent " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(item.getSentDate()));
            // INVISIBLE rather than GONE keeps the arrow's space, so undisclosed rows stay aligned
            // with disclosed ones.
            disclosure.setVisibility(item.isDisclosed() ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
