// Part of the stand-in for Realm (Realm's engine is a native Android library with no JVM build):
// the objects of one configuration kept in memory, its write lock, the field access by name that
// queries use, and the live results that are refreshed after each commit.
package io.realm;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> stores = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();

    private final ReentrantLock lock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final List<WeakReference<RealmResults<?>>> liveResults = new ArrayList<>();
    // The state at beginTransaction, put back by cancelTransaction
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, RealmObject> savedObjects;

    static synchronized RealmStore get(RealmConfiguration configuration) {
        return stores.computeIfAbsent(configuration.getPath(), path -> new RealmStore());
    }

    void begin() {
        if (lock.isHeldByCurrentThread())
            throw new IllegalStateException("The Realm is already in a write transaction");
        lock.lock();
        savedTables = new HashMap<>();
        savedObjects = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject object : table.getValue()) savedObjects.put(object, copy(object));
        }
    }

    void commit() {
        savedTables = null;
        savedObjects = null;
        lock.unlock();
        synchronized (liveResults) {
            for (Iterator<WeakReference<RealmResults<?>>> it = liveResults.iterator(); it.hasNext(); ) {
                RealmResults<?> results = it.next().get();
                if (results == null) it.remove();
                else results.changed();
            }
        }
    }

    void cancel() {
        for (List<RealmObject> table : tables.values())
            for (RealmObject object : table) object.store = null;
        tables.clear();
        for (Map.Entry<Class<?>, List<RealmObject>> table : savedTables.entrySet()) {
            tables.put(table.getKey(), table.getValue());
            for (RealmObject object : table.getValue()) {
                object.store = this;
                RealmObject saved = savedObjects.get(object);
                for (Field field : fields(object.getClass())) set(object, field, get(saved, field));
            }
        }
        savedTables = null;
        savedObjects = null;
        lock.unlock();
    }

    boolean inTransaction() {
        return lock.isHeldByCurrentThread();
    }

    void add(RealmObject object) {
        checkInTransaction();
        tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        object.store = this;
    }

    /**
     * A removed object keeps its field values and stays readable. Objects dropped by clear or
     * cancel do too. Realm instead invalidates deleted objects, so reading their fields throws.
     */
    void remove(RealmObject object) {
        checkInTransaction();
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null) table.removeIf(o -> o == object);
        object.store = null;
    }

    void clear(Class<?> clazz) {
        checkInTransaction();
        List<RealmObject> table = tables.remove(clazz);
        if (table != null) for (RealmObject object : table) object.store = null;
    }

    @SuppressWarnings("unchecked")
    <E> List<E> all(Class<E> clazz) {
        // Taking the lock makes a reader on another thread wait until an open write transaction
        // commits or cancels, unlike Realm, whose readers never wait for writers.
        lock.lock();
        try {
            List<RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
        } finally {
            lock.unlock();
        }
    }

    void register(RealmResults<?> results) {
        synchronized (liveResults) {
            liveResults.add(new WeakReference<>(results));
        }
    }

    private void checkInTransaction() {
        if (!lock.isHeldByCurrentThread())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
    }

    // The stored fields of a class: its own and its superclasses' up to RealmObject
    static List<Field> fields(Class<?> clazz) {
        return fieldCache.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        });
    }

    /**
     * Only a field of the class or its superclasses is found. A dotted path through a linked
     * object, which Realm's queries accept, throws IllegalArgumentException here.
     */
    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) if (field.getName().equals(name)) return field;
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'");
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            // A stored object's lists are never null
            for (Field field : fields(clazz))
                if (field.getType() == RealmList.class && get(object, field) == null) set(object, field, new RealmList<>());
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an object of " + clazz.getName(), e);
        }
    }

    // A detached copy: the same field values, with lists and the stored objects in them copied
    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        E copy = newInstance((Class<E>) object.getClass());
        for (Field field : fields(object.getClass())) {
            Object value = get(object, field);
            // Only list items are copied, without a depth limit. A field holding a stored object
            // directly keeps that same object, while Realm's copyFromRealm copies linked objects
            // too.
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) list.add(item instanceof RealmObject ? copy(item) : item);
                value = list;
            }
            set(copy, field, value);
        }
        return copy;
    }
}
