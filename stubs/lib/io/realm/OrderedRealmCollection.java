// Stand-in for Realm's OrderedRealmCollection (Realm's engine is a native Android library with no
// JVM build): an ordered list of stored objects.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
