/*
 * Stand-in for com.uphyca.stetho_realm.RealmInspectorModulesProvider (stetho_realm), which is not served
 * here. Stetho 1.5.1 itself is: this gives Stetho's default inspector modules. Realm here is a stand-in
 * with no database file, so there is no Realm database to show.
 */
package com.uphyca.stetho_realm;

import android.content.Context;

import com.facebook.stetho.InspectorModulesProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

public class RealmInspectorModulesProvider implements InspectorModulesProvider {
    private final Context mContext;

    private RealmInspectorModulesProvider(Context context) {
        mContext = context;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public Iterable<ChromeDevtoolsDomain> get() {
        return new Stetho.DefaultInspectorModulesBuilder(mContext).finish();
    }

    public static class Builder {
        private final Context mContext;

        Builder(Context context) {
            mContext = context;
        }

        public RealmInspectorModulesProvider build() {
            return new RealmInspectorModulesProvider(mContext);
        }
    }
}
