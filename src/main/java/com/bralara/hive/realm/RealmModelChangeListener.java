package com.bralara.hive.realm;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.logging.PbLog;
import com.bralara.hive.resolver.RemoteUpdateable;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class that is used to take the change information from a {@link io.realm.RealmResults}
 * {@link io.realm.RealmChangeListener} and generate items added, removed and changed (the
 * {@code  RemoteUpdateable} realm model has local changes, {@link RemoteUpdateable#hasLocalUpdates()} ==
 * {@code  true} ).
 *
 * @param <I> The type of item ID
 * @param <V> The type of value that holds the item data
 * @param <E> The type of {@link RemoteUpdateable} Realm model containing the value item
 */
public abstract class RealmModelChangeListener<I, V, E extends RemoteUpdateable<I, V>> {
    private static final String TAG = PbLog.TAG(RealmModelChangeListener.class);

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Instance fields
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private RealmResults<E> mRealmResultsChangeHolder;
    private final String mDebugName;
    private final Map<I, E> mRealmModelsChangeMap;
    private final RealmChangeListener<RealmResults<E>> mRealmResultsChangeListener;
    private boolean mVerboseLog;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Standard life cycle methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public RealmModelChangeListener(@NonNullNonEmpty String debugName) {
        super();
        mDebugName = debugName;
        mRealmModelsChangeMap = new HashMap<>();
        mRealmResultsChangeListener = new RealmChangeListener<RealmResults<E>>() {
            @Override
            @MainThread
            public void onChange(RealmResults<E> element) {
                onRealmModelsChange(element);
            }
        };
        mVerboseLog = false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public void setVerboseLog(boolean enabled) {
        mVerboseLog = enabled;
    }

    /**
     * Detaches the listener from any earlier results, so only the latest RealmResults drives
     * callbacks. Clearing the map makes the first notification report every item as added. Realm
     * delivers change notifications only on a thread with a Looper.
     */
    public void initialize(@NonNull Realm realm, @NonNull RealmResults<E> realmModels) {
        if (mRealmResultsChangeHolder != null) {
            mRealmResultsChangeHolder.removeChangeListener(mRealmResultsChangeListener);
        }
        mRealmResultsChangeHolder = realmModels;
        mRealmModelsChangeMap.clear();
        for (E value : mRealmResultsChangeHolder) {
            // End any remote update in progress
            value.endRemoteUpdate(realm, false);
        }
        mRealmResultsChangeHolder.addChangeListener(mRealmResultsChangeListener);
    }

    protected void onRealmModelsChange(RealmResults<E> realmModels) {
        if (mVerboseLog) {
            PbLog.v(TAG, mDebugName + " onRealmModelsChange(" + realmModels + ")");
        }

        // Figure out what's been added, removed and/or changed
        Set<I> removedIds = new LinkedHashSet<>(mRealmModelsChangeMap.keySet());
        int index = 0;
        for (E realmModel : realmModels) {
            if (mVerboseLog) {
                PbLog.v(TAG, mDebugName + " onRealmModelsChange: " + RealmUtils.toIndexedString(index++, realmModel));
            }
            I itemId = realmModel.getLocalId();
            // An item already known is reported only when hasLocalUpdates is true. Any other
            // change to it produces no callback.
            if (removedIds.remove(itemId)) {
                // itemId was in the old ones, check whether it has local updates
                if (realmModel.hasLocalUpdates()) {
                    if (mVerboseLog) {
                        PbLog.v(TAG, mDebugName + " onRealmModelsChange: item " + itemId + " has local updates");
                    }
                    onRealmModelChanged(realmModel);
                }
            } else {
                // Must be newly added
                mRealmModelsChangeMap.put(itemId, realmModel);
                onRealmModelAdded(realmModel);
            }
        }
        if (mVerboseLog) {
            PbLog.v(TAG, mDebugName + " onRealmModelsChange: removed=" + removedIds);
        }
        // Removals are reported after all adds and changes. Only the ID is passed, because the
        // model is no longer in the results.
        for (I itemId : removedIds) {
            mRealmModelsChangeMap.remove(itemId);
            onRealmModelRemoved(itemId);
        }
        if (mVerboseLog) {
            PbLog.v(TAG, mDebugName + " onRealmModelsChange: mRealmModelsChangeMap=" + mRealmModelsChangeMap);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Overridable Instance methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Override for handling {@code  itemId} added
     *
     * @param realmModel item that was added to Realm change map with {@code  realmModel.getLocalId()} as ID
     */
    protected void onRealmModelAdded(E realmModel) {
        // Subclasses override this hook. The default only logs, and only when verbose logging is
        // on.
        if (mVerboseLog) {
            // Log a message when not overridden
            PbLog.i(TAG, mDebugName + " onRealmModelAdded: realmModel=" + realmModel);
        }
    }

    /**
     * Override for handling {@code  itemId} changed
     *
     * @param realmModel item that was changed in Realm change map with {@code  itemId == realmModel.getLocalId()}
     */
    protected void onRealmModelChanged(E realmModel) {
        if (mVerboseLog) {
            // Log a message when not overridden
            PbLog.i(TAG, mDebugName + " onRealmModelChanged: realmModel=" + realmModel);
        }
    }

    /**
     * Override for handling {@code  itemId} removed
     *
     * @param itemId {@code ItemId} that used to be in Realm change map with {@code  getLocalId()}
     *               for value
     */
    protected void onRealmModelRemoved(I itemId) {
        if (mVerboseLog) {
            // Log a message when not overridden
            PbLog.i(TAG, mDebugName + " onRealmModelRemoved: itemId=" + itemId);
        }
    }
}
