// Stand-in for Realm's android-adapters RealmBaseAdapter (not served): a ListAdapter over stored
// objects; over live results it calls notifyDataSetChanged() after each change.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {
    protected OrderedRealmCollection<T> adapterData;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        adapterData = data;
        if (data instanceof RealmResults) ((RealmResults<?>) data).addListener(this::notifyDataSetChanged);
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
