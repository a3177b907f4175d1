// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces Realm's file and cache: the in-memory data of one Realm path (its objects per class, schema version and
// schema), the Realm instances open on it per thread, and the reflection over the models' stored fields (all fields
// but static, transient and @Ignore ones) that copying, querying, change checks and rollback use.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    static final Map<String, RealmStore> sStores = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> sFields = new ConcurrentHashMap<>();

    private final Object mModule;
    private long mVersion;
    private RealmSchema mSchema;
    private Map<Class<?>, List<RealmModel>> mTables = new LinkedHashMap<>();
    final Map<Thread, Realm> mInstances = new HashMap<>();
    final List<RealmResults<?>> mWatched = new CopyOnWriteArrayList<>();
    final ReentrantLock mWriteLock = new ReentrantLock();
    private Map<Class<?>, List<RealmModel>> mSavedTables;
    private Map<RealmModel, Object[]> mSavedStates;

    private RealmStore(RealmConfiguration configuration) {
        mModule = configuration.mModule;
        mVersion = configuration.mSchemaVersion;
    }

    /** Called under the RealmStore class lock. */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store = sStores.get(configuration.mPath);
        if (store == null) {
            store = new RealmStore(configuration);
            // The data lives only in this map in memory and is never written to the file at the
            // path, whereas Realm keeps a Realm that is not in-memory in that file.
            sStores.put(configuration.mPath, store);
        } else if (store.mVersion > configuration.mSchemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + configuration.mSchemaVersion
                    + " is less than last set version " + store.mVersion + ".");
        } else if (store.mVersion < configuration.mSchemaVersion) {
            // Data is dropped here only when the schema version rises; Realm also deletes the file
            // when the model classes no longer match the stored schema at the same version.
            if (configuration.mDeleteRealmIfMigrationNeeded) {
                store.mTables.clear();
                store.mSchema = null;
            } else if (configuration.mMigration != null) {
                // No check follows that the migrated schema matches the model classes, whereas
                // Realm throws RealmMigrationNeededException after a migration that leaves them
                // different.
                configuration.mMigration.migrate(new DynamicRealm(store), store.mVersion, configuration.mSchemaVersion);
            } else {
                // Realm throws RealmMigrationNeededException in this case; this stub throws
                // IllegalStateException instead.
                throw new IllegalStateException("Migration is required due to the following errors: schema version changed from "
                        + store.mVersion + " to " + configuration.mSchemaVersion + " and no migration is set.");
            }
            store.mVersion = configuration.mSchemaVersion;
        }
        return store;
    }

    RealmSchema schema() {
        if (mSchema == null) {
            mSchema = new RealmSchema(mModule);
        }
        return mSchema;
    }

    List<RealmModel> table(Class<?> clazz) {
        return mTables.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    <E extends RealmModel> E add(E object) {
        table(object.getClass()).add(object);
        return object;
    }

    /** The position of this very object in its class's table, or -1. */
    int indexOf(RealmModel object) {
        List<RealmModel> table = object != null ? mTables.get(object.getClass()) : null;
        for (int i = 0; table != null && i < table.size(); i++) {
            if (table.get(i) == object) {
                return i;
            }
        }
        return -1;
    }

    <E> E find(Class<?> clazz, Field primaryKey, Object value) {
        for (RealmModel object : table(clazz)) {
            if (Objects.equals(get(primaryKey, object), value)) {
                @SuppressWarnings("unchecked") E found = (E) object;
                return found;
            }
        }
        return null;
    }

    static void delete(RealmModel object) {
        synchronized (RealmStore.class) {
            for (RealmStore store : sStores.values()) {
                int index = store.indexOf(object);
                if (index >= 0) {
                    if (!store.mWriteLock.isHeldByCurrentThread()) {
                        throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
                    }
                    store.mTables.get(object.getClass()).remove(index);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
    }

    /**
     * Copies an object graph. Into this store, stored objects are kept as they are, and an object whose primary key is
     * stored already updates the stored one (update) or throws; out of it (into false), every object is copied.
     */
    <E> E copy(E source, boolean into, boolean update, Map<Object, Object> copies) {
        if (source == null || into && indexOf((RealmModel) source) >= 0) {
            return source;
        }
        @SuppressWarnings("unchecked") E target = (E) copies.get(source);
        if (target != null) {
            return target;
        }
        Class<?> clazz = source.getClass();
        Field primaryKey = primaryKey(clazz);
        if (into && primaryKey != null) {
            target = find(clazz, primaryKey, get(primaryKey, source));
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(primaryKey, source));
            }
        }
        if (target == null) {
            target = newInstance(clazz);
            if (into) {
                add((RealmModel) target);
            }
        }
        copies.put(source, target);
        for (Field field : fields(clazz).values()) {
            set(field, target, copyValue(get(field, source), into, update, copies));
        }
        return target;
    }

    private Object copyValue(Object value, boolean into, boolean update, Map<Object, Object> copies) {
        if (value instanceof RealmModel) {
            return copy(value, into, update, copies);
        } else if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element, into, update, copies));
            }
            return list;
        } else if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** Remembers every stored object's fields and list contents, for a cancel to restore. */
    void save() {
        mSavedTables = new LinkedHashMap<>();
        mSavedStates = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmModel>> table : mTables.entrySet()) {
            mSavedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmModel object : table.getValue()) {
                mSavedStates.put(object, state(object));
            }
        }
    }

    void restore() {
        mTables = mSavedTables;
        for (Map.Entry<RealmModel, Object[]> saved : mSavedStates.entrySet()) {
            int i = 0;
            for (Field field : fields(saved.getKey().getClass()).values()) {
                Object value = saved.getValue()[i++];
                if (value instanceof Object[]) {
                    @SuppressWarnings("unchecked") List<Object> list = (List<Object>) ((Object[]) value)[0];
                    list.clear();
                    Collections.addAll(list, (Object[]) ((Object[]) value)[1]);
                    value = list;
                }
                set(field, saved.getKey(), value);
            }
        }
    }

    /** After a commit: each watched RealmResults checks, on its own looper, whether it changed. */
    void changed() {
        for (RealmResults<?> results : mWatched) {
            results.mRealm.handler().post(results::onCommit);
        }
    }

    /** The stored field values of an object; a list value as {list, its elements}. */
    static Object[] state(Object object) {
        Map<String, Field> fields = fields(object.getClass());
        Object[] state = new Object[fields.size()];
        int i = 0;
        for (Field field : fields.values()) {
            Object value = get(field, object);
            state[i++] = value instanceof RealmList ? new Object[]{value, ((RealmList<?>) value).toArray()} : value;
        }
        return state;
    }

    /** Compares states: objects and lists by identity, arrays by content, other values by equals. */
    static boolean same(Object a, Object b) {
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] x = (Object[]) a;
            Object[] y = (Object[]) b;
            if (x.length != y.length) {
                return false;
            }
            for (int i = 0; i < x.length; i++) {
                if (!same(x[i], y[i])) {
                    return false;
                }
            }
            return true;
        } else if (a instanceof RealmModel || a instanceof List) {
            return a == b;
        } else if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return Objects.equals(a, b);
    }

    static Map<String, Field> fields(Class<?> clazz) {
        return sFields.computeIfAbsent(clazz, key -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> type = key; type != null && type != RealmObject.class && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                            && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            return fields;
        });
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** The value of a stored field; an unknown name throws IllegalArgumentException, as a query on it would. */
    static Object read(Object object, String fieldName) {
        Field field = fields(object.getClass()).get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + object.getClass().getSimpleName() + "'.");
        }
        return get(field, object);
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            @SuppressWarnings("unchecked") E object = (E) constructor.newInstance();
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
    }
}
