package com.bralara.hive.realm;

import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmModel;

/**
 * Hands out local ids for models whose primary key Realm does not generate.
 */
public class RealmAutoIncrement {
    private RealmAutoIncrement() {
        // Static class; do not instantiate.
    }

    /**
     * The largest stored id plus one, or 1 when no object is stored yet, so it is never
     * RealmUserModel.USER_ID_INVALID (-1). Call it inside the transaction that creates the object,
     * so that no other writer can take the same id in between.
     */
    public static long getNextIdFromModel(@NonNull Realm realm, @NonNull Class<? extends RealmModel> modelClass, @NonNull String idFieldName) {
        final Number maxId = realm.where(modelClass).max(idFieldName);
        return (maxId != null) ? maxId.longValue() + 1 : 1;
    }
}
