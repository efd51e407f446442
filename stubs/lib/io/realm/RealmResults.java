// Stand-in for Realm's RealmResults (Realm's engine is a native Android library with no JVM
// build): the objects a query found. Results made on a thread with a Looper are live: after each
// commit the query runs again on that thread and the change listeners (adapters) are called.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final Handler handler;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> data;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        data = query.run();
        handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
        if (handler != null) query.store.register(this);
    }

    @Override
    public E get(int index) {
        return data.get(index);
    }

    @Override
    public int size() {
        return data.size();
    }

    public RealmResults<E> sort(String fieldName, Sort sort) {
        return query.copy().sort(fieldName, sort).findAll();
    }

    public boolean deleteAllFromRealm() {
        List<E> deleted = data;
        for (E object : deleted) object.deleteFromRealm();
        data = new ArrayList<>();
        return !deleted.isEmpty();
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void changed() {
        handler.post(() -> {
            data = query.run();
            for (Runnable listener : listeners) listener.run();
        });
    }
}
