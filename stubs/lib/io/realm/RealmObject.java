// Stand-in for Realm's RealmObject (Realm's engine is a native Android library with no JVM build):
// the base of stored classes; an object made by Realm.createObject belongs to its store.
package io.realm;

public abstract class RealmObject {
    transient RealmStore store;

    public void deleteFromRealm() {
        if (store == null)
            throw new IllegalStateException("This object is not stored in a Realm");
        store.remove(this);
    }
}
