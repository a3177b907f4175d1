/*
 * Dispatches each model-level schema operation to the static proxy methods of one of twelve fixed
 * model classes, four from the data package and eight from the realm package. Every operation
 * first settles on a target Class, either given by the caller or recovered from the object. It
 * then walks an if/else chain of equals tests, where the first match calls that class's proxy and
 * an unmatched class ends in the exception from getMissingProxyClassException. The only shared
 * state is the fixed MODEL_CLASSES set and the context object that newInstance fills and clears
 * around proxy construction.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module annotation and the base class make this the one table of model classes for the
 * schema. The twelve classes are listed in MODEL_CLASSES, again in the schema map, and again in
 * every dispatch chain below. Adding, removing or renaming a model means editing all of those
 * lists together; a class left out of a single chain still works on every other path but ends in
 * the missing-proxy exception on that one.
 */
@RealmModule
class PbHiveRealmSchemaMediator extends RealmProxyMediator {

    /**
     * Fixed set of the twelve model classes, returned as it is by getModelClasses. It is filled
     * once in the static block and then wrapped, so every caller shares one instance that cannot
     * be changed.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The 12 is only an initial capacity for the HashSet, not a limit; the add calls below,
        // not this number, decide which classes the module covers. A class added twice would
        // silently collapse to one entry, since a Set keeps one copy of each Class.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(12);
        modelClasses.add(com.bralara.hive.data.RealmDeviceModel.class);
        modelClasses.add(com.bralara.hive.data.RealmDeviceScanDataModel.class);
        modelClasses.add(com.bralara.hive.data.RealmHiveManagerModel.class);
        modelClasses.add(com.bralara.hive.data.RealmUserModel.class);
        modelClasses.add(com.bralara.hive.realm.RealmBoolean.class);
        modelClasses.add(com.bralara.hive.realm.RealmByteArray.class);
        modelClasses.add(com.bralara.hive.realm.RealmDate.class);
        modelClasses.add(com.bralara.hive.realm.RealmDouble.class);
        modelClasses.add(com.bralara.hive.realm.RealmLocation.class);
        modelClasses.add(com.bralara.hive.realm.RealmLong.class);
        modelClasses.add(com.bralara.hive.realm.RealmString.class);
        modelClasses.add(com.bralara.hive.realm.RealmVariant.class);
        // Only the unmodifiable wrapper leaves the static block, and the backing modelClasses
        // reference goes out of scope here. After class initialization no code path can add or
        // remove a class, and a caller that tries gets UnsupportedOperationException.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a fresh mutable HashMap on every call. It is keyed by the same twelve classes as
     * MODEL_CLASSES, and each class maps to the schema description its proxy reports. Nothing is
     * cached, so changes a caller makes to the returned map do not affect later calls or the
     * shared set.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(12);
        infoMap.put(com.bralara.hive.data.RealmDeviceModel.class, com_bralara_hive_data_RealmDeviceModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.data.RealmDeviceScanDataModel.class, com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.data.RealmHiveManagerModel.class, com_bralara_hive_data_RealmHiveManagerModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.data.RealmUserModel.class, com_bralara_hive_data_RealmUserModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.realm.RealmBoolean.class, com_bralara_hive_realm_RealmBooleanRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.realm.RealmByteArray.class, com_bralara_hive_realm_RealmByteArrayRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.realm.RealmDate.class, com_bralara_hive_realm_RealmDateRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.realm.RealmDouble.class, com_bralara_hive_realm_RealmDoubleRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.realm.RealmLocation.class, com_bralara_hive_realm_RealmLocationRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.realm.RealmLong.class, com_bralara_hive_realm_RealmLongRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.realm.RealmString.class, com_bralara_hive_realm_RealmStringRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.bralara.hive.realm.RealmVariant.class, com_bralara_hive_realm_RealmVariantRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Returns the column information for one model class by handing the OsSchemaInfo to that
     * class's proxy. The schemaInfo argument is passed through untouched, and the proxy decides
     * how to read it.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass runs before any comparison, so whatever it rejects never reaches the chain.
        // The same call appears in getSimpleClassNameImpl, newInstance and both JSON factories.
        // The copy, insert and detached-copy paths derive the class from the object instead and do
        // not call it.
        checkClass(clazz);

        // The chain compares with Class.equals, so only the exact model class matches; a subclass
        // or a proxy class passed in falls through to the exception. Order does not change the
        // result because the twelve classes are distinct, but a class at the end of the chain,
        // such as RealmVariant, costs twelve comparisons before it matches.
        if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
            return com_bralara_hive_data_RealmDeviceModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
            return com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
            return com_bralara_hive_data_RealmHiveManagerModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
            return com_bralara_hive_data_RealmUserModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
            return com_bralara_hive_realm_RealmBooleanRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
            return com_bralara_hive_realm_RealmByteArrayRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
            return com_bralara_hive_realm_RealmDateRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
            return com_bralara_hive_realm_RealmDoubleRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
            return com_bralara_hive_realm_RealmLocationRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
            return com_bralara_hive_realm_RealmLongRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
            return com_bralara_hive_realm_RealmStringRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
            return com_bralara_hive_realm_RealmVariantRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // getMissingProxyClassException only builds the exception; this throw is what ends the
            // call, and every chain in the class finishes the same way.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the class name without its package, for example com.bralara.hive.realm.RealmLong
     * gives "RealmLong". Classes from both packages share this namespace, so two model classes
     * with the same simple name could not both be listed.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // The names are fixed string literals, so they stay exactly as written even if a model
        // class is renamed in Java; only editing this chain changes what is returned for a class.
        if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
            return "RealmDeviceModel";
        } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
            return "RealmDeviceScanDataModel";
        } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
            return "RealmHiveManagerModel";
        } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
            return "RealmUserModel";
        } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
            return "RealmBoolean";
        } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
            return "RealmByteArray";
        } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
            return "RealmDate";
        } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
            return "RealmDouble";
        } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
            return "RealmLocation";
        } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
            return "RealmLong";
        } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
            return "RealmString";
        } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
            return "RealmVariant";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates the proxy object for a row without passing any arguments to the proxy constructor.
     * The realm, row, column info, default-value flag and excluded-field list are held in the
     * context from BaseRealm.objectContext while the constructor runs. The finally block empties
     * that context again whether construction succeeds or throws.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context is fetched outside the try so that the finally block can refer to it.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // set must run before the constructor below, because the constructors are called with
            // no arguments and this context is the only place this method leaves the five values.
            // baseRealm arrives typed as Object and is cast to BaseRealm here. A value of any
            // other type fails with ClassCastException inside the try, and the finally block still
            // runs.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Called after set rather than before, so if checkClass throws, the values just stored
            // are still cleared by the finally block.
            checkClass(clazz);

            // clazz.cast checks at run time that the new proxy is an instance of the requested
            // model class, which holds only if the proxy class extends that model. For example, a
            // RealmLong request constructs com_bralara_hive_realm_RealmLongRealmProxy and returns
            // it typed as RealmLong.
            if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
                return clazz.cast(new com_bralara_hive_data_RealmDeviceModelRealmProxy());
            } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
                return clazz.cast(new com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy());
            } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
                return clazz.cast(new com_bralara_hive_data_RealmHiveManagerModelRealmProxy());
            } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
                return clazz.cast(new com_bralara_hive_data_RealmUserModelRealmProxy());
            } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
                return clazz.cast(new com_bralara_hive_realm_RealmBooleanRealmProxy());
            } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
                return clazz.cast(new com_bralara_hive_realm_RealmByteArrayRealmProxy());
            } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
                return clazz.cast(new com_bralara_hive_realm_RealmDateRealmProxy());
            } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
                return clazz.cast(new com_bralara_hive_realm_RealmDoubleRealmProxy());
            } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
                return clazz.cast(new com_bralara_hive_realm_RealmLocationRealmProxy());
            } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
                return clazz.cast(new com_bralara_hive_realm_RealmLongRealmProxy());
            } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
                return clazz.cast(new com_bralara_hive_realm_RealmStringRealmProxy());
            } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
                return clazz.cast(new com_bralara_hive_realm_RealmVariantRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing on every exit, including the missing-proxy throw, keeps one creation's row,
            // column info and excluded fields from staying in the context for the next call that
            // uses it.
            objectContext.clear();
        }
    }

    /**
     * Hands back the shared unmodifiable set itself, not a copy, so repeated calls return the same
     * instance.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies obj into realm, or updates it, by delegating to the proxy of obj's model class. The
     * update flag and the cache map are passed to the proxy unchanged, and the proxy's result is
     * cast back to E.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // The routing class comes from the object. A proxy instance is a subclass of its model, so
        // its superclass gives the model, while a plain model instance already has the model
        // class. For example, a managed RealmString proxy routes as RealmString, and so does a new
        // RealmString(). A null obj fails with NullPointerException at getClass before any branch
        // is reached, because instanceof is false for null.
        if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmDeviceModelRealmProxy.copyOrUpdate(realm, (com.bralara.hive.data.RealmDeviceModel) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.copyOrUpdate(realm, (com.bralara.hive.data.RealmDeviceScanDataModel) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmHiveManagerModelRealmProxy.copyOrUpdate(realm, (com.bralara.hive.data.RealmHiveManagerModel) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmUserModelRealmProxy.copyOrUpdate(realm, (com.bralara.hive.data.RealmUserModel) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmBooleanRealmProxy.copyOrUpdate(realm, (com.bralara.hive.realm.RealmBoolean) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmByteArrayRealmProxy.copyOrUpdate(realm, (com.bralara.hive.realm.RealmByteArray) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmDateRealmProxy.copyOrUpdate(realm, (com.bralara.hive.realm.RealmDate) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmDoubleRealmProxy.copyOrUpdate(realm, (com.bralara.hive.realm.RealmDouble) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmLocationRealmProxy.copyOrUpdate(realm, (com.bralara.hive.realm.RealmLocation) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmLongRealmProxy.copyOrUpdate(realm, (com.bralara.hive.realm.RealmLong) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmStringRealmProxy.copyOrUpdate(realm, (com.bralara.hive.realm.RealmString) obj, update, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmVariantRealmProxy.copyOrUpdate(realm, (com.bralara.hive.realm.RealmVariant) obj, update, cache));
        } else {
            // This method has no checkClass call, so an object whose resolved class is not one of
            // the twelve meets only this exception.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object through its proxy's insert, with the class resolved from the object as in
     * copyOrUpdate. The cache maps objects to Long values and is the caller's own map, passed down
     * as it is. A caller that reuses one map across several insert calls therefore hands the
     * proxies the entries left by earlier calls.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because object is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // Whatever the proxy call produces is not returned from here; only its effects on realm
        // and on the cache map remain after this method ends.
        if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
            com_bralara_hive_data_RealmDeviceModelRealmProxy.insert(realm, (com.bralara.hive.data.RealmDeviceModel) object, cache);
        } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
            com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.insert(realm, (com.bralara.hive.data.RealmDeviceScanDataModel) object, cache);
        } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
            com_bralara_hive_data_RealmHiveManagerModelRealmProxy.insert(realm, (com.bralara.hive.data.RealmHiveManagerModel) object, cache);
        } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
            com_bralara_hive_data_RealmUserModelRealmProxy.insert(realm, (com.bralara.hive.data.RealmUserModel) object, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
            com_bralara_hive_realm_RealmBooleanRealmProxy.insert(realm, (com.bralara.hive.realm.RealmBoolean) object, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
            com_bralara_hive_realm_RealmByteArrayRealmProxy.insert(realm, (com.bralara.hive.realm.RealmByteArray) object, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
            com_bralara_hive_realm_RealmDateRealmProxy.insert(realm, (com.bralara.hive.realm.RealmDate) object, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
            com_bralara_hive_realm_RealmDoubleRealmProxy.insert(realm, (com.bralara.hive.realm.RealmDouble) object, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
            com_bralara_hive_realm_RealmLocationRealmProxy.insert(realm, (com.bralara.hive.realm.RealmLocation) object, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
            com_bralara_hive_realm_RealmLongRealmProxy.insert(realm, (com.bralara.hive.realm.RealmLong) object, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
            com_bralara_hive_realm_RealmStringRealmProxy.insert(realm, (com.bralara.hive.realm.RealmString) object, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
            com_bralara_hive_realm_RealmVariantRealmProxy.insert(realm, (com.bralara.hive.realm.RealmVariant) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection while routing on the class of its first element only. That
     * element goes through the single-object insert. The iterator, now positioned at the second
     * element, then goes to the same proxy's iterator-based insert. The collection is therefore
     * expected to hold one model class, and the proxy, not this method, handles every later
     * element.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache is created here, sized to the collection, and shared by the first-element call
        // and the iterator call, so both stages write to the same map. The size is only a capacity
        // hint; an empty collection still allocates the map but never uses it.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips everything: the method returns with nothing inserted and no
        // exception, because no element exists to pick a class from.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // Example: for a list of three RealmString objects a, b and c, a is inserted here by
            // com_bralara_hive_realm_RealmStringRealmProxy.insert with the fresh cache. The
            // iterator still holds b and c for the second stage.
            if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
                com_bralara_hive_data_RealmDeviceModelRealmProxy.insert(realm, (com.bralara.hive.data.RealmDeviceModel) object, cache);
            } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
                com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.insert(realm, (com.bralara.hive.data.RealmDeviceScanDataModel) object, cache);
            } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
                com_bralara_hive_data_RealmHiveManagerModelRealmProxy.insert(realm, (com.bralara.hive.data.RealmHiveManagerModel) object, cache);
            } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
                com_bralara_hive_data_RealmUserModelRealmProxy.insert(realm, (com.bralara.hive.data.RealmUserModel) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
                com_bralara_hive_realm_RealmBooleanRealmProxy.insert(realm, (com.bralara.hive.realm.RealmBoolean) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
                com_bralara_hive_realm_RealmByteArrayRealmProxy.insert(realm, (com.bralara.hive.realm.RealmByteArray) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
                com_bralara_hive_realm_RealmDateRealmProxy.insert(realm, (com.bralara.hive.realm.RealmDate) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
                com_bralara_hive_realm_RealmDoubleRealmProxy.insert(realm, (com.bralara.hive.realm.RealmDouble) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
                com_bralara_hive_realm_RealmLocationRealmProxy.insert(realm, (com.bralara.hive.realm.RealmLocation) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
                com_bralara_hive_realm_RealmLongRealmProxy.insert(realm, (com.bralara.hive.realm.RealmLong) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
                com_bralara_hive_realm_RealmStringRealmProxy.insert(realm, (com.bralara.hive.realm.RealmString) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
                com_bralara_hive_realm_RealmVariantRealmProxy.insert(realm, (com.bralara.hive.realm.RealmVariant) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // With a single-element collection the iterator is exhausted after next(), so the
            // second dispatch is skipped and only the call above runs.
            if (iterator.hasNext()) {
                // This chain tests the same clazz as the one above, so a class that got past the
                // first chain always finds its branch here. The iterator is handed over without
                // being read, so the proxy consumes the remaining elements itself, sharing the
                // cache the first element already wrote to.
                if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
                    com_bralara_hive_data_RealmDeviceModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
                    com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
                    com_bralara_hive_data_RealmHiveManagerModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
                    com_bralara_hive_data_RealmUserModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
                    com_bralara_hive_realm_RealmBooleanRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
                    com_bralara_hive_realm_RealmByteArrayRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
                    com_bralara_hive_realm_RealmDateRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
                    com_bralara_hive_realm_RealmDoubleRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
                    com_bralara_hive_realm_RealmLocationRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
                    com_bralara_hive_realm_RealmLongRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
                    com_bralara_hive_realm_RealmStringRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
                    com_bralara_hive_realm_RealmVariantRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same routing as the single-object insert, calling each proxy's insertOrUpdate instead of
     * insert. Class resolution from the object, the null behaviour and the pass-through cache are
     * the same as in copyOrUpdate and insert.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
            com_bralara_hive_data_RealmDeviceModelRealmProxy.insertOrUpdate(realm, (com.bralara.hive.data.RealmDeviceModel) obj, cache);
        } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
            com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.insertOrUpdate(realm, (com.bralara.hive.data.RealmDeviceScanDataModel) obj, cache);
        } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
            com_bralara_hive_data_RealmHiveManagerModelRealmProxy.insertOrUpdate(realm, (com.bralara.hive.data.RealmHiveManagerModel) obj, cache);
        } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
            com_bralara_hive_data_RealmUserModelRealmProxy.insertOrUpdate(realm, (com.bralara.hive.data.RealmUserModel) obj, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
            com_bralara_hive_realm_RealmBooleanRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmBoolean) obj, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
            com_bralara_hive_realm_RealmByteArrayRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmByteArray) obj, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
            com_bralara_hive_realm_RealmDateRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmDate) obj, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
            com_bralara_hive_realm_RealmDoubleRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmDouble) obj, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
            com_bralara_hive_realm_RealmLocationRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmLocation) obj, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
            com_bralara_hive_realm_RealmLongRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmLong) obj, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
            com_bralara_hive_realm_RealmStringRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmString) obj, cache);
        } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
            com_bralara_hive_realm_RealmVariantRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmVariant) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Bulk counterpart of insertOrUpdate, with the same two-stage shape as the bulk insert. The
     * first element picks the proxy and goes through the single-object insertOrUpdate. The
     * positioned iterator then goes to the same proxy's iterator variant, and both stages share
     * one cache sized to the collection.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // As in the bulk insert, an empty collection returns without touching realm. In a
        // collection of mixed classes, every element after the first is handed to the first
        // element's proxy.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
                com_bralara_hive_data_RealmDeviceModelRealmProxy.insertOrUpdate(realm, (com.bralara.hive.data.RealmDeviceModel) object, cache);
            } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
                com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.insertOrUpdate(realm, (com.bralara.hive.data.RealmDeviceScanDataModel) object, cache);
            } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
                com_bralara_hive_data_RealmHiveManagerModelRealmProxy.insertOrUpdate(realm, (com.bralara.hive.data.RealmHiveManagerModel) object, cache);
            } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
                com_bralara_hive_data_RealmUserModelRealmProxy.insertOrUpdate(realm, (com.bralara.hive.data.RealmUserModel) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
                com_bralara_hive_realm_RealmBooleanRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmBoolean) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
                com_bralara_hive_realm_RealmByteArrayRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmByteArray) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
                com_bralara_hive_realm_RealmDateRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmDate) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
                com_bralara_hive_realm_RealmDoubleRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmDouble) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
                com_bralara_hive_realm_RealmLocationRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmLocation) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
                com_bralara_hive_realm_RealmLongRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmLong) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
                com_bralara_hive_realm_RealmStringRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmString) object, cache);
            } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
                com_bralara_hive_realm_RealmVariantRealmProxy.insertOrUpdate(realm, (com.bralara.hive.realm.RealmVariant) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Skipped when the collection held one element, since next() above has already
            // consumed it.
            if (iterator.hasNext()) {
                if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
                    com_bralara_hive_data_RealmDeviceModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
                    com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
                    com_bralara_hive_data_RealmHiveManagerModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
                    com_bralara_hive_data_RealmUserModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
                    com_bralara_hive_realm_RealmBooleanRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
                    com_bralara_hive_realm_RealmByteArrayRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
                    com_bralara_hive_realm_RealmDateRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
                    com_bralara_hive_realm_RealmDoubleRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
                    com_bralara_hive_realm_RealmLocationRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
                    com_bralara_hive_realm_RealmLongRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
                    com_bralara_hive_realm_RealmStringRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
                    com_bralara_hive_realm_RealmVariantRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Builds or updates one object of the requested class from an org.json JSONObject by passing
     * realm, json and the update flag to the proxy. Here the class comes from the caller rather
     * than from an object, so checkClass guards it first. A JSONException raised by the proxy
     * propagates to the caller unchanged.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        // clazz.cast re-checks the proxy's return value against the requested type, so a result of
        // another class fails here with ClassCastException rather than later at the caller.
        if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmDeviceModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmHiveManagerModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmUserModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmBooleanRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmByteArrayRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmDateRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmDoubleRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmLocationRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmLongRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmStringRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmVariantRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reads one object of the requested class from an android.util.JsonReader through the proxy's
     * createUsingJsonStream. The proxy reads directly from the caller's reader, so after return
     * the stream is positioned wherever the proxy stopped. An IOException from reading propagates
     * to the caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // Unlike createOrUpdateUsingJsonObject, this path has no update flag; only realm and the
        // reader reach the proxy, after the same checkClass guard.
        checkClass(clazz);

        if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmDeviceModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmHiveManagerModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmUserModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmBooleanRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmByteArrayRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmDateRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmDoubleRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmLocationRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmLongRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmStringRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmVariantRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds a detached copy of realmObject through its proxy. The copy starts at depth 0, and
     * maxDepth and cache are passed down unchanged. The cache maps models to
     * RealmObjectProxy.CacheData entries and belongs to the caller.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // The class is always taken from the superclass, without the instanceof test used in
        // copyOrUpdate. Routing therefore matches only when realmObject's direct superclass is one
        // of the twelve models, as it is for a proxy instance; a RealmDate proxy, for example,
        // routes as RealmDate. Any object whose superclass is not in the list reaches the
        // exception at the end.
        if (clazz.equals(com.bralara.hive.data.RealmDeviceModel.class)) {
            // 0 is passed as the starting depth alongside the caller's maxDepth, and every branch
            // passes that same pair to its proxy.
            return clazz.cast(com_bralara_hive_data_RealmDeviceModelRealmProxy.createDetachedCopy((com.bralara.hive.data.RealmDeviceModel)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.data.RealmDeviceScanDataModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmDeviceScanDataModelRealmProxy.createDetachedCopy((com.bralara.hive.data.RealmDeviceScanDataModel)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.data.RealmHiveManagerModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmHiveManagerModelRealmProxy.createDetachedCopy((com.bralara.hive.data.RealmHiveManagerModel)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.data.RealmUserModel.class)) {
            return clazz.cast(com_bralara_hive_data_RealmUserModelRealmProxy.createDetachedCopy((com.bralara.hive.data.RealmUserModel)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmBoolean.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmBooleanRealmProxy.createDetachedCopy((com.bralara.hive.realm.RealmBoolean)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmByteArray.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmByteArrayRealmProxy.createDetachedCopy((com.bralara.hive.realm.RealmByteArray)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmDate.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmDateRealmProxy.createDetachedCopy((com.bralara.hive.realm.RealmDate)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmDouble.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmDoubleRealmProxy.createDetachedCopy((com.bralara.hive.realm.RealmDouble)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmLocation.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmLocationRealmProxy.createDetachedCopy((com.bralara.hive.realm.RealmLocation)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmLong.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmLongRealmProxy.createDetachedCopy((com.bralara.hive.realm.RealmLong)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmString.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmStringRealmProxy.createDetachedCopy((com.bralara.hive.realm.RealmString)realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.bralara.hive.realm.RealmVariant.class)) {
            return clazz.cast(com_bralara_hive_realm_RealmVariantRealmProxy.createDetachedCopy((com.bralara.hive.realm.RealmVariant)realmObject, 0, maxDepth, cache));
        } else {
            // As in the other object-routed methods, no checkClass runs first, so this throw is
            // the only rejection for an unlisted superclass.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Always returns true; no field or argument affects the answer.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
