/*
 * Test set-up, not a stand-in for a library: makes Retrofit deliver its answers on the main looper, as it does
 * on Android. Retrofit picks its Android platform (callbacks posted to the main looper) by the VM name, which
 * under Robolectric is the JVM's, so it would call back on OkHttp's threads instead. Robolectric runs this
 * plugin (registered in META-INF/services) before it creates each test's Application; the first run names the
 * VM "Dalvik" while Retrofit's platform is made, then gives the name back.
 */
package com.bralara.stubs;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class RetrofitOnMainLooper implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        final String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
