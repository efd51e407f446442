// Stand-in for Realm (Realm's engine is a native Android library with no JVM build): an in-memory
// object store per configuration. Objects from queries are the stored objects themselves; writes
// happen inside a transaction, which holds the store's lock, so writers on other threads wait.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null)
            throw new IllegalStateException("Call Realm.setDefaultConfiguration first");
        return new Realm(RealmStore.get(defaultConfiguration));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        inTransaction = false;
        store.cancel();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        // Only a RuntimeException cancels here; Realm also cancels when an Error is thrown, which
        // here leaves the transaction and its lock held.
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object = RealmStore.newInstance(clazz);
        store.add(object);
        return object;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.clear(clazz);
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        if (object == null)
            throw new IllegalArgumentException("copyFromRealm needs an object, not null");
        return RealmStore.copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(RealmStore.copy(object));
        return copies;
    }

    /** A transaction left open by this instance is cancelled. */
    @Override
    public void close() {
        if (inTransaction) cancelTransaction();
    }
}
