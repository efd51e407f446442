// Stand-in for Realm's Sort (Realm's engine is a native Android library with no JVM build).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
