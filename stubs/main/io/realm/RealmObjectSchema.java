// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmObjectSchema: bookkeeping of one class's field names and indexed fields, as a migration
// sees and changes them. A model class starts with its stored fields, indexed where @Index or @PrimaryKey.
package io.realm;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmObjectSchema {
    String mClassName;
    private final Set<String> mFields = new LinkedHashSet<>();
    private final Set<String> mIndexes = new LinkedHashSet<>();

    RealmObjectSchema(String className) {
        mClassName = className;
    }

    RealmObjectSchema(Class<?> modelClass) {
        this(modelClass.getSimpleName());
        for (Field field : RealmStore.fields(modelClass).values()) {
            mFields.add(field.getName());
            if (field.isAnnotationPresent(Index.class) || field.isAnnotationPresent(PrimaryKey.class)) {
                mIndexes.add(field.getName());
            }
        }
    }

    public boolean hasField(String fieldName) {
        return mFields.contains(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        mFields.add(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        mFields.add(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        mFields.add(fieldName);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        mFields.remove(fieldName);
        mIndexes.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        if (mFields.remove(currentFieldName)) {
            mFields.add(newFieldName);
        }
        if (mIndexes.remove(currentFieldName)) {
            mIndexes.add(newFieldName);
        }
        return this;
    }

    public boolean hasIndex(String fieldName) {
        return mIndexes.contains(fieldName);
    }

    public RealmObjectSchema addIndex(String fieldName) {
        mIndexes.add(fieldName);
        return this;
    }
}
