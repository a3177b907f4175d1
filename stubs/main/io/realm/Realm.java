// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.Realm. The data lives in memory (RealmStore, one per path) and the objects Realm hands out are
// the stored model objects themselves. getInstance gives one reference-counted instance per path and thread; write
// transactions are exclusive across threads, a cancel rolls the stored objects back, and a commit posts change checks
// to the loopers of the RealmResults that have listeners. executeTransactionAsync runs its transaction later on the
// calling thread's looper (real Realm runs it on a worker thread), then reports on that looper.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;

public class Realm {
    static Context sApplicationContext;

    final RealmStore mStore;
    private final RealmConfiguration mConfiguration;
    final Thread mThread = Thread.currentThread();
    private final Handler mHandler;
    private int mCount;
    private boolean mInTransaction;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(RealmStore store, RealmConfiguration configuration) {
        mStore = store;
        mConfiguration = configuration;
        mHandler = Looper.myLooper() != null ? new Handler(Looper.myLooper()) : null;
    }

    /** Keeps the application context whose files directory RealmConfiguration.Builder places Realms in. */
    public static synchronized void init(Context context) {
        sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Opens the Realm of the configuration's path on this thread: the same instance, counted once more, while it is
     * open. An older stored schema version is migrated (or the data dropped with deleteRealmIfMigrationNeeded); a
     * newer one throws IllegalArgumentException.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (RealmStore.class) {
            RealmStore store = RealmStore.open(configuration);
            Realm realm = store.mInstances.get(Thread.currentThread());
            if (realm == null) {
                realm = new Realm(store, configuration);
                store.mInstances.put(realm.mThread, realm);
            }
            realm.mCount++;
            return realm;
        }
    }

    /** Drops the data of the configuration's path; throws IllegalStateException while an instance of it is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (RealmStore.class) {
            RealmStore store = RealmStore.sStores.get(configuration.mPath);
            if (store != null && !store.mInstances.isEmpty()) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                        + "Remember to close() all the instances of the Realm before deleting its file: " + configuration.mPath);
            }
            RealmStore.sStores.remove(configuration.mPath);
            return true;
        }
    }

    /** The last close on this thread cancels an open transaction and drops the listeners of this instance's results. */
    public void close() {
        synchronized (RealmStore.class) {
            if (mCount == 0 || --mCount > 0) {
                return;
            }
            if (mInTransaction) {
                cancelTransaction();
            }
            mStore.mInstances.remove(mThread);
            mStore.mWatched.removeIf(results -> results.mRealm == this);
            if (mConfiguration.mInMemory && mStore.mInstances.isEmpty()) {
                RealmStore.sStores.remove(mConfiguration.mPath);
            }
        }
    }

    boolean isClosed() {
        return mCount == 0;
    }

    public boolean isInTransaction() {
        return mInTransaction;
    }

    /** Waits while another thread writes to this Realm. */
    public void beginTransaction() {
        if (mInTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + mConfiguration.mPath);
        }
        mStore.mWriteLock.lock();
        mInTransaction = true;
        mStore.save();
    }

    public void commitTransaction() {
        checkInTransaction();
        endTransaction();
        mStore.changed();
    }

    public void cancelTransaction() {
        checkInTransaction();
        mStore.restore();
        endTransaction();
    }

    private void endTransaction() {
        mInTransaction = false;
        mStore.mWriteLock.unlock();
    }

    private void checkInTransaction() {
        if (!mInTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** Commits, or cancels and rethrows when the transaction throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (mInTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /** A failure goes to onError, or without one is thrown on the looper. */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        final Handler handler = handler();
        handler.post(() -> {
            Throwable failure = null;
            Realm realm = getInstance(mConfiguration);
            try {
                realm.executeTransaction(transaction);
            } catch (RuntimeException | Error e) {
                failure = e;
            } finally {
                realm.close();
            }
            final Throwable error = failure;
            handler.post(() -> {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(error);
                } else {
                    throw new RuntimeException("Async transaction failed", error);
                }
            });
        });
    }

    /** The looper of this instance's thread, which async queries, async transactions and listeners need. */
    Handler handler() {
        if (mHandler == null) {
            throw new IllegalStateException("Realm cannot deliver results or notifications on a thread without a Looper.");
        }
        return mHandler;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** A new object of a class without a primary key, built by its no-argument constructor. */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        if (RealmStore.primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        return mStore.add(RealmStore.newInstance(clazz));
    }

    /** A new object with the given value in its @PrimaryKey field; a value already stored throws IllegalArgumentException. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (primaryKey == null) {
            throw new IllegalStateException("'" + clazz.getSimpleName() + "' does not have a primary key.");
        }
        E object = RealmStore.newInstance(clazz);
        RealmStore.set(primaryKey, object, primaryKeyValue);
        if (mStore.find(clazz, primaryKey, RealmStore.get(primaryKey, object)) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        return mStore.add(object);
    }

    /** Stores a copy of the object and of the unstored objects it links to; a primary key already stored throws. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        return mStore.copy(object, true, false, new IdentityHashMap<>());
    }

    /** As copyToRealm, but an object whose primary key is already stored updates the stored object. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return mStore.copy(object, true, true, new IdentityHashMap<>());
    }

    /** A detached deep copy of a stored object. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        if (mStore.indexOf(realmObject) < 0) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return mStore.copy(realmObject, false, false, new IdentityHashMap<>());
    }

    public RealmSchema getSchema() {
        return mStore.schema();
    }
}
