/*
 * Turns on Stetho debugging for the app. The dumpapp command-line tool gets Stetho's default
 * plugins. The WebKit inspector gets the modules from the Realm inspector provider, which adds
 * browsing of Realm databases.
 */
package com.bralara.hive;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.uphyca.stetho_realm.RealmInspectorModulesProvider;

public class PbStetho {

    private PbStetho() {
        // Prevents instantiation
    }

    public static void initialize(@NonNull Context applicationContext) {
        DumperPluginsProvider dumperPluginsProvider = Stetho.defaultDumperPluginsProvider(applicationContext);
        RealmInspectorModulesProvider realmInspectorModulesProvider = RealmInspectorModulesProvider.builder(applicationContext).build();
        Stetho.Initializer initializer = Stetho.newInitializerBuilder(applicationContext)
                .enableDumpapp(dumperPluginsProvider)
                .enableWebKitInspector(realmInspectorModulesProvider)
                .build();
        // Builds nothing further; it installs the configured initializer globally for the process.
        Stetho.initialize(initializer);
    }
}
