// Stand-in for Realm's RealmQuery (Realm's engine is a native Android library with no JVM build):
// conditions, distinct and sort on fields named as in the stored class, read through reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final RealmStore store;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Field distinct;
    private Comparator<Object> order;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> distinct(String fieldName) {
        distinct = RealmStore.field(clazz, fieldName);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sort) {
        Field field = RealmStore.field(clazz, fieldName);
        Comparator<Object> byField = Comparator.comparing(o -> (Comparable<Object>) RealmStore.get(o, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sort == Sort.DESCENDING ? byField.reversed() : byField;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(copy());
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        Field field = RealmStore.field(clazz, fieldName);
        conditions.add(o -> Objects.equals(RealmStore.get(o, field), value));
        return this;
    }

    RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(store, clazz);
        copy.conditions.addAll(conditions);
        copy.distinct = distinct;
        copy.order = order;
        return copy;
    }

    /**
     * Each run filters a fresh snapshot of the store's table. Realm checks that the Realm is open
     * and used on its own thread, but no such check is made here.
     */
    List<E> run() {
        List<E> found = store.all(clazz);
        for (Predicate<Object> condition : conditions) found.removeIf(condition.negate());
        if (distinct != null) {
            Set<Object> seen = new HashSet<>();
            found.removeIf(o -> !seen.add(RealmStore.get(o, distinct)));
        }
        if (order != null) found.sort(order);
        return found;
    }
}
