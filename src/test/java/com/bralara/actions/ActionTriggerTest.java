/*
 * Runs each built-in action end to end as a press of a signed-in user's tag would.
 * HiveUserTestBase supplies the user, Realm access, the test server and location helpers.
 * signInWithATag registers one model-5 tag, turns scanning on and waits until the tag is stored
 * and location tracking runs. assign then saves and enables an action for the tag's short click
 * through the manager's ActionFactory, and press sends that trigger through
 * PbHiveActionManager.triggerAction. Effects are checked through Robolectric shadows (started
 * activities, texts, volume, notifications) and through the requests the server records. Two
 * actions that the factory does not offer go through trigger, which calls the action directly.
 */
package com.bralara.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;

import com.bralara.actions.Action.ActionTriggerResult;
import com.bralara.actions.intent.IntentAction;
import com.bralara.actions.pizza.OrderPizzaAction;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.location.PbLocationUtils;
import com.bralara.hive.HiveApplication;
import com.bralara.hive.HiveTestServer;
import com.bralara.hive.HiveUserTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each action run as a button press of a signed-in user's tag runs it: PbHiveActionManager.triggerAction with the
 * action assigned through the app's ActionFactory, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionTriggerTest extends HiveUserTestBase {
    /**
     * The tag's MAC as a number, the key the factory stores assignments under.
     */
    private long mDeviceId;

    public ActionTriggerTest() {
        super("actions", "AC:71:00:00:%02X:01");
    }

    /** Signs in a user who owns a tag, with scanning (and so location tracking) on and a location fix. */
    @Before
    public void signInWithATag() throws Exception {
        // Converts the MAC text to the numeric id that the factory and the trigger extras use.
        mDeviceId = PbBluetoothUtils.macAddressStringToLong(mMac);
        // The server lists a model-5 tag named Keys for this user, so signing in brings it down
        // into Realm.
        sServer.addDevice(mEmail, mMac, 5, "Keys");
        // Without this reset, lastSms could report a text sent before this test began.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        enableScanning();
        // Both must hold: the tag row in Realm, so press can find it, and location tracking, so
        // setLocation below has a tracker to reach.
        signInAndWaitFor(() -> inRealm(realm -> device(realm) != null) && mHiveManager.getDeviceManager().isLocationTracking());
        setLocation(47.6062, -122.3321);
        // Runs work posted on the main looper, such as the location update, before the test
        // presses anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tag's button, as PbHiveDeviceManager passes a click (or a lost tag found) on. */
    private ActionTriggerResult press(int triggerType, Bundle extras) {
        // The trigger runs inside a Realm that inRealm provides, with the tag's stored row as the
        // device.
        return inRealm(realm -> mHiveManager.getActionManager().triggerAction(realm, device(realm), triggerType, extras, true));
    }

    /** Assigns the action with this configuration to the tag's button as the assignment screen does: save, then enable. */
    private void assign(String actionId, Bundle configuration) {
        // The manager's own factory, so the assignment is the one triggerAction reads.
        final ActionFactory factory = mHiveManager.getActionManager().getActionFactory();
        // Only actions offered for short click are searched; an id not offered assigns nothing,
        // and press then runs whatever was assigned before.
        for (Action action : factory.getActions(mDeviceId, TriggerTypes.ShortClick)) {
            if (action.getId().equals(actionId)) {
                action.loadConfiguration(configuration);
                // Saving stores the configuration and enabling makes the action the one for this
                // trigger; both steps must report success.
                assertTrue(factory.saveAction(mDeviceId, TriggerTypes.ShortClick, action));
                assertTrue(factory.setAction(mDeviceId, TriggerTypes.ShortClick, action, true));
            }
        }
    }

    /**
     * Pairs the arguments as key, value: ("a", "1", "b", "2") gives a=1 and b=2. An odd count
     * throws at the last key.
     */
    private static Bundle configuration(String... keysAndValues) {
        final Bundle configuration = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            configuration.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return configuration;
    }

    /** A phone app (camera, dialer, browser) that answers this intent action. */
    private void installAppFor(String action, String scheme) {
        // The hash of the intent action in the class name gives each intent action its own
        // activity, so one test can install several apps.
        final ComponentName app = new ComponentName("com.example.phone", "com.example.phone.App" + action.hashCode());
        final ShadowPackageManager packageManager = shadowOf(mApplication.getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        final IntentFilter filter = new IntentFilter(action);
        // Implicit intents started with startActivity carry CATEGORY_DEFAULT, so a filter without
        // it would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            // ACTION_CALL with a tel: URI and ACTION_VIEW with an http URI only resolve when the
            // filter names the scheme.
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(app, filter);
    }

    private String lastSms() {
        final ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Joins address and text into one string, so one assertEquals checks both.
        return sms == null ? null : sms.getDestinationAddress() + ": " + sms.getText();
    }

    @Test
    public void alarmPlaysWithItsNotificationAndASecondPressStopsIt() {
        // Storage access is granted so the alarm can open the picked ringtone.
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ringtone picked for it; the player knows the sound's length.
        final Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        // Robolectric's MediaPlayer only prepares a data source whose info has been registered;
        // this gives it a 60000 ms sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApplication, ringtone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final AudioManager audio = (AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE);
        // A low starting volume makes both the raise to the maximum and the restore to 1 visible.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        assign("SoundAlarmAction", configuration("KEY_RINGTONE_URI", ringtone.toString()));

        final ActionTriggerResult playing = press(TriggerTypes.ShortClick, null);
        assertTrue(playing.isRunning());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The notification is looked up by the same request code the factory derives for this tag
        // and trigger.
        final Notification notification = notification(ActionFactory.getRequestCode(mDeviceId, TriggerTypes.ShortClick));
        assertEquals("Button press: Alarm playing", shadowOf(notification).getContentText());

        // A second press on a playing alarm stops it rather than starting another.
        final ActionTriggerResult stopped = press(TriggerTypes.ShortClick, null);
        assertFalse(stopped.isRunning());
        assertEquals("Alarm stopped", stopped.getMessage());
        // Stopping puts the alarm volume back to where it was before playing.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Signing out stops an alarm that is still playing.
        assertTrue(press(TriggerTypes.ShortClick, null).isRunning());
        mHiveManager.signOut(false);
        // The restored volume shows that signing out stopped the alarm.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void takePictureStartsTheCamera() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without an app that answers the capture intent, there would be no activity to start.
        installAppFor(MediaStore.ACTION_IMAGE_CAPTURE, null);
        assign("TakePictureAction", new Bundle());
        assertEquals("Taking a picture", press(TriggerTypes.ShortClick, null).getMessage());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(mApplication).getNextStartedActivity().getAction());
    }

    /**
     * Keeps every text sent, where Robolectric's SmsManager keeps the last one. SmsManager.getDefault() is made once a
     * Robolectric sandbox, before this test, so this replaces its shadow rather than being configured.
     */
    private static class ShadowSmsManagerKeepingAll extends ShadowSmsManager {
        /**
         * Filled in send order, one "address: text" entry per message.
         */
        final List<String> mSent = new ArrayList<>();

        @Override
        protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
            // Parts of a split message are joined back together, so a long text compares as the
            // whole text.
            mSent.add(destinationAddress + ": " + String.join("", parts));
        }
    }

    @Test
    public void sendTextSendsTheLocationLinkToEachNumberAndThenTheEtaFromTheDistanceApi() throws Exception {
        shadowOf(mApplication).grantPermissions(Manifest.permission.SEND_SMS);
        // Built the same way as the text the action sends, so the expected strings can include it.
        final String link = "http://maps.apple.com/?q=" + Uri.encode(PbLocationUtils.toLatLongString(47.6062, -122.3321));
        final ShadowSmsManagerKeepingAll sms = new ShadowSmsManagerKeepingAll();
        // Robolectric keeps an object's shadow in this field; setting it routes the shared
        // SmsManager's calls to the recording shadow.
        ReflectionHelpers.setField(SmsManager.getDefault(), "__robo_data__", sms);
        // Dividing a text asks the phone's SMS service for its subscription, unless the manager has one.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        // Two numbers separated by a comma and a space; each gets the link, a space and the
        // message.
        assign("SendTextAction", configuration("TextMobilePhoneNumbers", "5550100, 5550111", "TextMessage", "On my way"));
        assertEquals("Text sent to 5550100, 5550111", press(TriggerTypes.ShortClick, null).getMessage());
        assertEquals(List.of("5550100: " + link + " On my way", "5550111: " + link + " On my way"), sms.mSent);

        // With a destination the text waits for the driving distance, then goes with the ETA.
        sms.mSent.clear();
        assign("SendTextAction", configuration("TextMobilePhoneNumbers", "5550100", "TextMessage", "On my way", "TextETALocation", "47.6205,-122.3493"));
        // With TextETALocation set, the press only reports that the arrival time is being
        // requested.
        assertEquals("Requesting the time of arrival at 47.6205,-122.3493…", press(TriggerTypes.ShortClick, null).getMessage());
        // The text goes out only after the server's distance answer arrives, on another thread, so
        // the test waits for it.
        HiveTestServer.await(() -> !sms.mSent.isEmpty());
        // 2 km at the stand-in's 50 km/h.
        final String eta = sms.mSent.get(0);
        // Only the start and the end are checked, because the clock time of arrival depends on
        // when the test runs.
        assertTrue(eta, eta.startsWith("5550100: " + link + " 1.3 miles away, arriving at "));
        assertTrue(eta, eta.endsWith(" (2 minutes). On my way"));
    }

    @Test
    public void makeCallStartsTheCall() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.CALL_PHONE);
        // ACTION_CALL with a tel: URI needs an activity that handles that scheme.
        installAppFor(Intent.ACTION_CALL, "tel");
        assign("MakeCallAction", configuration("CallPhoneNumber", "5550100"));
        assertEquals("Calling 5550100", press(TriggerTypes.ShortClick, null).getMessage());
        final Intent call = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }

    @Test
    public void controlMusicPausesThePlayingPlayer() throws Exception {
        // Android only lets an app see other apps' media sessions when it is an enabled
        // notification listener, so the app's NotificationListener is listed here.
        Settings.Secure.putString(mApplication.getContentResolver(), "enabled_notification_listeners",
                mApplication.getPackageName() + "/" + NotificationListener.class.getName());
        // A music player's media session, playing; its session binder records what the controller sends it.
        final List<String> sent = new ArrayList<>();
        final Class<?> sessionBinder = Class.forName("android.media.session.ISessionController");
        // A dynamic proxy plays the music player's session binder.
        final Object binder = Proxy.newProxyInstance(sessionBinder.getClassLoader(), new Class<?>[]{sessionBinder}, (proxy, method, args) -> {
            switch (method.getName()) {
                // asBinder, hashCode and equals are answered and not recorded, so the token can be
                // built, hashed and compared without them appearing in sent.
                case "asBinder":
                    return new Binder();
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
            }
            // Every other call is recorded by method name.
            sent.add(method.getName());
            final Class<?> type = method.getReturnType();
            // A one-element array of a primitive type holds that type's zero value, so int calls
            // return 0 and boolean calls false; void and object calls return null.
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        });
        // The token is built by reflection from the proxy, so the MediaController talks to the
        // proxy.
        final MediaController player = new MediaController(mApplication, MediaSession.Token.class.getDeclaredConstructor(int.class, sessionBinder).newInstance(0, binder));
        // The player reports that it is playing, which is the state in which the action pauses.
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        // Registering the controller with the shadow session manager lets the action find this
        // player.
        shadowOf((MediaSessionManager) mApplication.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);

        assign("ControlMusicAction", new Bundle());
        assertEquals("Pausing", press(TriggerTypes.ShortClick, null).getMessage());
        // pause must be the only command that reached the session.
        assertEquals(Collections.singletonList("pause"), sent);
    }

    @Test
    public void iftttReachesTheTriggerEndpoint() throws Exception {
        assign("IftttAction", new Bundle());
        assertEquals("IFTTT triggered", press(TriggerTypes.ShortClick, null).getMessage());
        // The trigger reaches the server on another thread; the expected path holds 5, the tag id
        // as 12 zero-padded hex digits, and 1.
        HiveTestServer.await(() -> sServer.iftttTriggers().contains(String.format("5/%012x/1", mDeviceId)));
    }

    @Test
    public void urlActionPostsOrBrowsesItsUrlWithDeviceTriggerAndLocation() throws Exception {
        // The id goes in as unpadded hex and the location is URL-encoded, as the action appends
        // them.
        final String query = "?d=" + Long.toHexString(mDeviceId) + "&t=1&ll=" + Uri.encode(PbLocationUtils.toLatLongString(47.6062, -122.3321));
        assign("UrlAction", configuration("RequestUrl", sServer.getBaseUrl() + "hook"));
        assertEquals("URL called", press(TriggerTypes.ShortClick, null).getMessage());
        // The first press posts to the URL with the query added, which the server records.
        HiveTestServer.await(() -> sServer.requests().contains("POST /hook" + query));

        // An http viewer is installed before the browser press, so the VIEW intent resolves.
        installAppFor(Intent.ACTION_VIEW, "http");
        final Bundle browse = configuration("RequestUrl", sServer.getBaseUrl() + "hook");
        browse.putBoolean("LaunchBrowser", true);
        assign("UrlAction", browse);
        press(TriggerTypes.ShortClick, null);
        // With LaunchBrowser set, the same URL and query open in the browser instead of being
        // posted.
        assertEquals(sServer.getBaseUrl() + "hook" + query, shadowOf(mApplication).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLostTagFoundRunsTheNoOpActionWithItsMessage() {
        final Bundle found = new Bundle();
        found.putParcelable("foundLocation", PbLocationUtils.newLocation(47.6, -122.3, System.currentTimeMillis()));
        found.putString("message", "Keys were found nearby");
        found.putBoolean("showMessage", true);
        // Nothing is assigned for LostDeviceFound; the manager's own choice for that trigger runs.
        final ActionTriggerResult result = press(TriggerTypes.LostDeviceFound, found);
        assertEquals("NoOpAction", result.getAction().getId());
        // The message passed in the extras comes back as the result's message.
        assertEquals("Keys were found nearby", result.getMessage());
    }

    /** Triggers an action that is not in the factory's list through the trigger API, as the manager does, with minimal callbacks. */
    private ActionTriggerResult trigger(Action action, Bundle configuration) {
        // The action is built outside the factory, so its configuration is loaded here, not saved
        // through assign.
        action.loadConfiguration(configuration);
        // Skipping the permissions check means no permission needs to be granted for these
        // actions.
        return action.triggerWithoutPermissionsCheck(new Action.ActionTriggerCallbacks() {
            @NonNull
            @Override
            public Context getContext() {
                return mApplication;
            }

            @NonNull
            @Override
            public ActionTriggerResult onActionTriggerResult(@NonNull ActionTriggerResult result) {
                // Results pass through unchanged, so the test sees exactly what the action
                // produced.
                return result;
            }

            @Override
            public void onActionTriggerEnded(@NonNull ActionTriggerResult result) {
            }

            @Override
            public void saveInstanceState(@NonNull String id, Bundle state) {
            }
        }, Action.getDefaultExtras(mDeviceId, 5, TriggerTypes.ShortClick, null));
    }

    @Test
    public void orderPizzaTextsTheOrderShortCode() {
        // No SEND_SMS grant is needed, because trigger skips the permissions check.
        final ActionTriggerResult result = trigger(new OrderPizzaAction(((HiveApplication) mApplication).getPlatformManager()), new Bundle());
        assertEquals("Ordering pizza ...", result.getMessage());
        // Robolectric's SmsManager shadow keeps only the last text, which is enough for one
        // message.
        assertEquals("374992: EASY ORDER", lastSms());
    }

    @Test
    public void anIntentActionStartsItsConfiguredActivity() {
        final ComponentName app = new ComponentName("com.example.phone", "com.example.phone.App");
        shadowOf(mApplication.getPackageManager()).addActivityIfNotPresent(app);
        // Framework resources supply the title, description and icon ids; only PackageName and
        // ActivityName decide what starts.
        final Action intentAction = new IntentAction(((HiveApplication) mApplication).getPlatformManager(), IntentAction.ID,
                android.R.string.ok, android.R.string.ok, android.R.drawable.ic_menu_send, android.R.string.ok);
        // The configuration names the installed activity as an explicit component.
        final ActionTriggerResult result = trigger(intentAction, configuration("PackageName", app.getPackageName(), "ActivityName", app.getClassName()));
        assertTrue(result.isSuccess());
        // The started intent targets exactly the configured component.
        assertEquals(app, shadowOf(mApplication).getNextStartedActivity().getComponent());
    }

    @Test
    public void aMissingPermissionGivesADeniedResultAndNoText() {
        // The platform's SMS permission and its group, as the phone knows them.
        HiveTestServer.addPermission(Manifest.permission.SEND_SMS, Manifest.permission_group.SMS, "SMS");
        assign("SendTextAction", configuration("TextMobilePhoneNumbers", "5550100", "TextMessage", "On my way"));
        // SEND_SMS was never granted, so triggerAction's permission check stops the action before
        // it sends.
        final ActionTriggerResult result = press(TriggerTypes.ShortClick, null);
        assertFalse(result.isSuccess());
        // The denied permissions come back in the result, so the app can ask for them.
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, result.getPermissionsDenied());
        assertEquals("The SMS permission has been denied, but it is required to send the text message.", result.getMessage());
        // A null here shows that no text went out.
        assertNull(lastSms());
    }
}
