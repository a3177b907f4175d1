package com.bralara.hive;

import io.realm.annotations.RealmModule;

/**
 * Realm library module that covers all of this library's Realm model classes
 */
@RealmModule(library = true, allClasses = true)
public class PbHiveRealmSchema {
    // NOP
}
