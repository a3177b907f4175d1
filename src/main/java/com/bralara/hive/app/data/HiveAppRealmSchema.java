package com.bralara.hive.app.data;

import io.realm.annotations.RealmModule;

/**
 * Realm module declaring all Realm model classes of this library.
 */
@RealmModule(library = true, allClasses = true)
public class HiveAppRealmSchema {}
