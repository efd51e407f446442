// Stand-in for Realm's RealmList (Realm's engine is a native Android library with no JVM build):
// the list field of a stored object.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public E first() {
        return get(0);
    }
}
