/*
 * Bridges Firebase Cloud Messaging topic pushes to device and phone actions for the signed-in
 * user. On sign-in it sets the user's cloud push flag and subscribes to that user's cloud topic,
 * and on sign-out it unsubscribes. Incoming messages reach the nested FirebaseMessagingService,
 * which hands them to the manager. The manager reposts them to the main looper if needed, keeps
 * only senders under '/topics/cloud-', and offers them in turn to the buzz-device, buzz-phone,
 * locate and device-found handlers until one claims them. It also moves the 'keys' device tag
 * between stored devices inside a Realm transaction, and runs Alexa PIN verification by leaving
 * the topic, enqueuing a REST call and rejoining on success or when nothing was sent. Sign-in,
 * message handling and the keys tag are gated by the enabled flag, the PIN flow by the
 * Alexa-supported flag, and sign-out is not gated.
 */
package com.bralara.hive;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bralara.actions.TriggerTypes;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.location.PbLocationUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbDataConnectionListener;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.common.os.PbHandler;
import com.bralara.common.util.PbBoolean;
import com.bralara.common.util.PbObjects;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.data.BralaraRestApi;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmUserModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Sub-manager built with the hive manager and the main looper. It reads the current user from
 * Realm on each call, and its only fields are the main handler and two lists fixed at
 * construction.
 */
public class PbHiveCloudPushNotificationManager extends PbHiveSubManager {
    private static final String TAG = PbLog.TAG(PbHiveCloudPushNotificationManager.class);

    /**
     * Handler on the main looper with no callback; it is used both to test which thread is running
     * and to repost incoming messages, so message handling past the thread check runs only on the
     * main thread.
     */
    private final PbHandler mHandlerMain;

    /**
     * Lowercased entries of the voice_assistants resource array; a buzz-device message's
     * lowercased source must be one of these.
     */
    private final List<String> mVoiceAssistants;
    /**
     * Lowercased entries of the voice_assistant_voice_tags array minus its first entry; a
     * buzz-device message's lowercased tag must be one of these.
     */
    private final List<String> mVoiceTags;

    /**
     * Static and public so it can be called with only a Context, with or without a manager
     * instance; the constructor calls it first so that FirebaseMessaging.getInstance() in the
     * topic methods has a default app.
     */
    public static void preventDefaultFirebaseAppIsNotInitializedInThisProcess(Context context) {
        FirebaseApp.initializeApp(context);
    }

    PbHiveCloudPushNotificationManager(@NonNull PbHiveManager hiveManager, Looper looperMainThread) {
        super(hiveManager);

        preventDefaultFirebaseAppIsNotInitializedInThisProcess(hiveManager.getApplicationContext());
        mHandlerMain = new PbHandler(looperMainThread, null);

        // Both lists are read from resources once here; buzz-device matching uses these copies for
        // the life of the manager.
        mVoiceAssistants = getVoiceAssistants();
        mVoiceTags = getVoiceTags();
    }

    /* **********************************************************************************************
     *
     * PbHiveCloudPushNotificationManagerConfiguration Configuration
     *
     */
    ///region PbHiveCloudPushNotificationManagerConfiguration Configuration
    public interface PbHiveCloudPushNotificationManagerConfiguration {
        /**
         * isEnabled gates sign-in subscription, message handling and the keys tag; the Alexa flag
         * gates alexaSetPinCode, and both voice flags feed isVoiceAssistantSupported.
         */
        public abstract boolean isEnabled();

        public abstract boolean isAmazonAlexaSupported();

        public abstract boolean isGoogleHomeSupported();
    }

    public PbHiveCloudPushNotificationManagerConfiguration getConfiguration() {
        // Fetched from the hive manager configuration on every call, so each flag check below
        // reads the current configuration object.
        return this.getHiveManagerConfiguration().getCloudPushNotificationManagerConfiguration();
    }
    ///endregion

    /* **********************************************************************************************
     *
     * Enabled And Supported
     *
     */
    ///region Enabled And Supported
    public boolean isEnabled() {
        return this.getConfiguration().isEnabled();
    }

    public boolean isAmazonAlexaSupported() {
        return this.getConfiguration().isAmazonAlexaSupported();
    }

    public boolean isGoogleHomeSupported() {
        return this.getConfiguration().isGoogleHomeSupported();
    }

    public boolean isVoiceAssistantSupported() {
        // True when either assistant is enabled; for example Alexa off and Google Home on still
        // gives true.
        return isAmazonAlexaSupported() || isGoogleHomeSupported();
    }

    private List<String> getVoiceAssistants() {
        List<String> voiceAssistants = new ArrayList();
        // Lowercasing here matches tryCloudBuzzMyDevice, which lowercases the incoming source
        // before contains(); an entry 'Amazon' would be stored as 'amazon'.
        for (CharSequence s : getApplicationContext().getResources().getTextArray(R.array.voice_assistants)) {
            voiceAssistants.add(s.toString().toLowerCase());
        }

        return voiceAssistants;
    }

    private List<String> getVoiceTags() {
        List<String> voiceTags = new ArrayList();
        // Same lowercasing as getVoiceAssistants, because the incoming tag is lowercased before
        // lookup; the first array entry is then dropped, so with three entries only the last two
        // can ever match.
        for (CharSequence s : getApplicationContext().getResources().getTextArray(R.array.voice_assistant_voice_tags)) {
            voiceTags.add(s.toString().toLowerCase());
        }
        //  Discard the first entry.
        voiceTags.remove(0);
        return voiceTags;
    }
    ///endregion

    /* **********************************************************************************************
     *
     * Topics
     *
     */
    ///region Topics
    private static void topicsSubscribe(@NonNull RealmUserModel user, boolean subscribe) {
        // Wraps the single per-user cloud topic; the boolean from topicSubscribe is dropped, so a
        // user with no topic results in no request and no error.
        topicSubscribe(subscribe, user.getCloudUserIdTopic());
    }

    /**
     * Returns false only when the topic is null or empty and nothing is sent; otherwise it issues
     * the Firebase request and returns true without waiting for its outcome.
     */
    private static boolean topicSubscribe(boolean subscribe, String topic) {
        try {
            PbLog.v(TAG, "#PUSH +topicSubscribe(subscribe=" + subscribe + ", topic=" + PbStringUtils.quote(topic) + ")");

            if (PbStringUtils.isNullOrEmpty(topic)) {
                return false;
            }

            // The '/topics/' prefix is stripped so only the bare name is passed, e.g.
            // '/topics/cloud-7' becomes 'cloud-7'; replace() removes every occurrence of the
            // prefix, not just the leading one.
            if (topic.startsWith("/topics/")) {
                topic = topic.replace("/topics/", "");
            }

            if (subscribe) {
                PbLog.i(TAG, "#PUSH topicSubscribe: FirebaseMessaging.subscribeToTopic(" + PbStringUtils.quote(topic) + ")");
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            } else {
                PbLog.i(TAG, "#PUSH topicUnsubscribe: FirebaseMessaging.unsubscribeFromTopic(" + PbStringUtils.quote(topic) + ")");
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        } finally {
            // Runs on both return paths and logs the topic after any prefix stripping.
            PbLog.v(TAG, "#PUSH -topicSubscribe(subscribe=" + subscribe + ", topic=" + PbStringUtils.quote(topic) + ")");
        }
        return true;
    }
    ///endregion

    /* **********************************************************************************************
     *
     * Lifecycle
     *
     */
    ///region Lifecycle
    @Override
    void onIsAuthenticatedAndSignedIn(@NonNull Realm realm, @NonNull RealmUserModel userAs) {
        // When disabled, the user's cloud push flag is left untouched and no topic is joined.
        if (!isEnabled()) {
            return;
        }
        // The user's flag is written through the caller's Realm before the subscribe request for
        // that same user's topic goes out.
        userAs.setCloudPushNotificationEnabled(realm, /* enabled= */true, /* force= */true);
        topicsSubscribe(userAs, /* subscribe= */true);
    }

    /**
     * Not gated by isEnabled(), so an unsubscribe is requested on every sign-out whatever the
     * configuration.
     */
    @Override
    void onSignedOut(@NonNull Realm realm, @NonNull RealmUserModel userAs) {
        topicsSubscribe(userAs, /* subscribe= */false);
    }
    ///endregion

    /* **********************************************************************************************
     *
     * Voice Assistant
     *
     */
    ///region AmazonAlexa
    /*
     *  Upon Amazon Alexa PIN Code entry by the user, call this method to resubscribe
     *  and verify.
     *
     *  Returns Null if Amazon Alexa is not supported, if the User credentials are not valid,
     *  if the PIN Code is null or empty, or if the request could not be enqueued.
     *
     *  Returns the enqueued Call otherwise.
     */
    public Call<BralaraRestApi.RequestDataMessageResponse> alexaSetPinCode(final String pin, final PbHiveHttpManager.RequestResponseCallback<BralaraRestApi.RequestDataMessageResponse> callback) {
        // The topic stays unsubscribed while verification is in flight; it is rejoined at once
        // when the PIN is null or empty or the enqueue fails, and by onSuccess after a successful
        // response.
        final String CALL = "alexaSetPinCode(pin=" + PbStringUtils.quote(pin) + ", callback=" + callback + ")";
        try {
            PbLog.v(TAG, "#PUSH +" + CALL);

            if (!isAmazonAlexaSupported()) {
                return null;
            }

            // A fresh Realm is opened just to read the user; id, email and topic are copied into
            // locals so they stay usable after close() in the finally.
            Realm realm = getNewRealmInstance();
            long userId = 0;
            String emailAddress = null;
            String topic = null;
            try {
                final RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realm);
                userId = RealmUserModel.getUserLocalId(userAs);
                // With an invalid id the method returns before the unsubscribe, so the topic state
                // is left as it was.
                if (RealmUserModel.isUserIdInvalid(userId)) {
                    PbLog.w(TAG, "#PUSH alexaSetPinCode: Invalid userAs=" + userAs + "; ignoring");
                    return null;
                }

                emailAddress = userAs.getEmailAddress();
                topic = userAs.getCloudUserIdTopic();

                //  Unsubscribe from the user's notification topic.
                topicsSubscribe(userAs, /*subscribe=*/false);
            } finally {
                realm.close();
            }

            //  Validate the PIN.
            if (PbStringUtils.isNullOrEmpty(pin)) {
                // The topic was already left above, so it is rejoined before returning null;
                // topicSubscribe sends nothing if the user had no topic.
                topicSubscribe(/*subscribe=*/true, topic);
                return null;
            }

            PbHiveHttpManager httpManager = getHttpManager();
            // The request body carries the signed-in user's email address and the PIN.
            Call<BralaraRestApi.RequestDataMessageResponse> call = httpManager.getBralaraRestApi().alexaVerify(new BralaraRestApi.AlexaVerify(emailAddress, pin));
            PbLog.v(TAG, "#PUSH alexaSetPinCode: +requestEnqueue(...)");
            // requestEnqueue takes the local user id; the Realm and user handed to the callbacks
            // come from the HTTP manager, and onSuccess rejoins that user's topic before
            // forwarding to the caller's callback, which may be null.
            boolean success = httpManager.requestEnqueue(TAG + ".alexaSetPinCode", userId, call, new PbHiveHttpManager.RequestResponseCallback<BralaraRestApi.RequestDataMessageResponse>() {
                @Override
                public void onSuccess(@NonNull Realm realm, RealmUserModel user, long timeElapsedMillis, BralaraRestApi.RequestDataMessageResponse responseBody) {
                    PbLog.v(TAG, "#PUSH alexaSetPinCode onSuccess: timeElapsedMillis=" + timeElapsedMillis + ", responseBody=" + responseBody);
                    topicsSubscribe(user, /*subscribe=*/true);

                    if (callback != null) {
                        callback.onSuccess(realm, user, timeElapsedMillis, responseBody);
                    }
                }

                @Override
                public void onError(@NonNull Realm realm, RealmUserModel user, long timeElapsedMillis, BralaraRestApi.RequestErrorResponse responseErrorBody, int httpCode, Throwable error, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo) {
                    PbLog.w(TAG, "#PUSH alexaSetPinCode onError: "
                            + "timeElapsedMillis=" + timeElapsedMillis
                            + ", errorBody=" + responseErrorBody
                            + ", errorCode=" + httpCode
                            + ", error=" + error
                            + ", connectionState=" + connectionState
                            + ", connectionInfo=" + connectionInfo);

                    if (callback != null) {
                        callback.onError(realm, user, timeElapsedMillis, responseErrorBody, httpCode, error, connectionState, connectionInfo);
                    }
                }
            });
            PbLog.v(TAG, "#PUSH alexaSetPinCode: -requestEnqueue(...)");
            // When requestEnqueue reports failure, the topic left above is rejoined here and null
            // is returned instead of the Call.
            if (!success) {
                topicSubscribe(/*subscribe=*/true, topic);
            }
            return !success ? null : call;
        } finally {
            PbLog.v(TAG, "#PUSH -" + CALL);
        }
    }

    ///endregion

    /* **********************************************************************************************
     *
     * Cloud Supported Features
     *
     */
    ///region CloudLocateMyKeys

    public void cloudSetLocateMyKeysDeviceMacAddress(String macAddress) {
        // Moves the single 'keys' tag to the device with the given MAC: the device holding it
        // loses it and the named device gains it, while a null MAC only clears it. Example: A
        // holds the tag and the call names B, so A is cleared, B is tagged and the transaction
        // commits; calling with B again finds equal MACs, changes nothing and cancels.
        final String CALL = "cloudSetLocateMyKeysDeviceMacAddress(deviceMacAddress=" + PbStringUtils.quote(macAddress) + ")";
        try {
            PbLog.v(TAG, "#PUSH +" + CALL);

            //  If cloud push notifications are not enabled, we cannot do anything here.
            if (!isEnabled()) {
                return;
            }

            Realm realm = getNewRealmInstance();


            // Tag value that marks the device tracked by this feature; getDeviceModelByTag looks
            // it up within this user's devices.
            final String deviceTagInternalUserLostDevice = "keys";

            try {
                final RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realm);
                long userId = RealmUserModel.getUserLocalId(userAs);
                if (RealmUserModel.isUserIdInvalid(userId)) {
                    PbLog.w(TAG, "#PUSH cloudSetLocateMyKeysDeviceMacAddress: Invalid userAs=" + userAs + "; ignoring");
                    return;
                }

                // If the caller already holds a transaction, the writes join it and this method
                // neither commits nor cancels; otherwise it owns the transaction it begins here.
                boolean usingExistingTransaction = realm.isInTransaction();
                if (!usingExistingTransaction) {
                    realm.beginTransaction();
                }
                boolean dirty = false;
                //  Clear the tag from the device that currently has it.
                //
                //  Next, set the tag on the given mac address if it doesn't already match.
                RealmDeviceModel lostDevicePrevModel = RealmDeviceModel.getDeviceModelByTag(realm, userAs, deviceTagInternalUserLostDevice);
                String macAddressPrev = lostDevicePrevModel != null ? lostDevicePrevModel.getMacAddress() : null;
                // The MAC comparison is exact and case-sensitive; equal values, including both
                // null, skip every write.
                if (!PbObjects.equals(macAddressPrev, macAddress)) {
                    if (lostDevicePrevModel != null) {
                        // dirty ORs together the setters' results, so an owned transaction commits
                        // only if some setter reported a change.
                        dirty |= lostDevicePrevModel.setDeviceTag(realm, /* deviceTag= */null);
                    }

                    if (macAddress != null) {
                        PbHiveDeviceManager deviceManager = getDeviceManager();
                        RealmDeviceModel model = deviceManager.getDeviceModel(realm, macAddress, /* modelType= */null);
                        // An unknown MAC cancels the whole owned transaction, so the previous
                        // device keeps its tag; inside a caller's transaction the clear above
                        // stays pending in that transaction.
                        if (model == null) {
                            PbLog.w(TAG, "#PUSH cloudSetLocateMyKeysDeviceMacAddress: Invalid deviceMacAddress=" + PbStringUtils.quote(macAddress) + "; ignoring");
                            if (!usingExistingTransaction) {
                                realm.cancelTransaction();
                            }
                            return;
                        }
                        dirty |= model.setDeviceTag(realm, /* deviceTag= */deviceTagInternalUserLostDevice);
                    }
                }
                if (!usingExistingTransaction) {
                    if (dirty) {
                        realm.commitTransaction();
                    } else {
                        realm.cancelTransaction();
                    }
                }
            } finally {
                realm.close();
            }
        } finally {
            PbLog.v(TAG, "-" + CALL);
        }
    }

    ///endregion

    /* **********************************************************************************************
     *
     * Firebase Messaging Service
     *
     */
    ///region FirebaseMessagingService

    private boolean isBackgroundThread() {
        // True whenever the current thread's looper is not the main one, including threads with no
        // looper, where Looper.myLooper() returns null.
        return mHandlerMain.getLooper() != Looper.myLooper();
    }

    /**
     * Entry for every delivered push. Checks run in this order: enabled flag, null message, thread
     * hop, sender prefix, data map; the first handler that returns true ends dispatch, and a
     * message no handler claims is dropped.
     */
    private void onFirebaseRemoteMessage(final RemoteMessage remoteMessage) {
        try {
            PbLog.v(TAG, "#PUSH +onFirebaseRemoteMessage(remoteMessage=" + remoteMessage + ")");

            if (!isEnabled()) {
                return;
            }

            if (remoteMessage == null) {
                return;
            }

            if (isBackgroundThread()) {
                // The same message is reposted to the main thread and this call returns; the
                // repost runs the enabled and null checks again there.
                mHandlerMain.post(new Runnable() { public void run() { onFirebaseRemoteMessage(remoteMessage); } });
                return;
            }

            //  Only messages from cloud topics are handled:
            //  * remoteMessage.getFrom() == "/topics/cloud-1234"
            //
            //  The payload is in remoteMessage.getData(), a Map<String, String> instance.

            String from = remoteMessage.getFrom();

            PbLog.v(TAG, "#PUSH onFirebaseRemoteMessage: remoteMessage.getFrom()=" + PbStringUtils.quote(from));
            if (from == null) {
                PbLog.w(TAG, "#PUSH onFirebaseRemoteMessage: remoteMessage.getFrom() == null; ignoring");
                return;
            }
            // Only senders under '/topics/cloud-' pass, e.g. '/topics/cloud-2'; any other sender
            // is logged and dropped.
            if (!from.startsWith("/topics/cloud-")) {
                PbLog.w(TAG, "#PUSH onFirebaseRemoteMessage: remoteMessage.getFrom().startsWith(/topics/cloud-) == false; ignoring");
                return;
            }

            Map<String, String> dataMap = remoteMessage.getData();
            PbLog.v(TAG, "#PUSH onFirebaseRemoteMessage: remoteMessage.getData()=" + dataMap);
            if (dataMap == null) {
                PbLog.w(TAG, "#PUSH onFirebaseRemoteMessage: remoteMessage.getData() == null; ignoring");
                return;
            }

            // A missing 'action' key gives null, which every handler's action filter lets through.
            String action = dataMap.get("action");
            PbLog.v(TAG, "#PUSH onFirebaseRemoteMessage: action=" + PbStringUtils.quote(action));

            // Order matters when action is null or 'buzz', since both buzz handlers accept it: the
            // device handler runs first, and the phone handler sees the message only if the device
            // handler rejects it, for example for a tag not in mVoiceTags.
            if (tryCloudBuzzMyDevice(from, action, dataMap)) {
                return;
            } else if (tryCloudBuzzMyPhone(from, action, dataMap)) {
                return;
            } else if (tryCloudLocateMyDevice(from, action, dataMap)) {
                return;
            } else if (tryCloudDeviceFound(from, action, dataMap)) {
                return;
            }
        } finally {
            PbLog.v(TAG, "#PUSH -onFirebaseRemoteMessage(remoteMessage=" + remoteMessage + ")");
        }
    }

    /**
     * Android-created messaging service with no logic of its own; it forwards each message to the
     * manager owned by the application's hive manager.
     */
    public static class PbHiveCloudPushNotificationService extends FirebaseMessagingService {
        private static final String TAG = PbLog.TAG(PbHiveCloudPushNotificationService.class);

        PbHiveCloudPushNotificationManager mCloudPushNotificationManager;

        @Override
        public void onCreate() {
            super.onCreate();
            // The cast requires the app's Application to be a HiveApplication; the manager
            // reference is looked up once per service instance.
            HiveApplication hiveApplication = (HiveApplication) getApplication();
            mCloudPushNotificationManager = hiveApplication.getHiveManager().getCloudPushNotificationManager();
        }

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            PbLog.i(TAG, "#PUSH onMessageReceived(remoteMessage=" + remoteMessage + ")");
            super.onMessageReceived(remoteMessage);
            // This may run off the main thread; onFirebaseRemoteMessage reposts itself to the main
            // looper in that case.
            mCloudPushNotificationManager.onFirebaseRemoteMessage(remoteMessage);
        }
    }

    //  Remote Message: Buzz My Device
    //
    //      from: '/topics/cloud-2'
    //      data: {
    //          action: 'buzz',
    //          source: 'amazon',
    //          tag: 'keypad',
    //          mac_address: 'cf95876e-1990-4780-bdda-2e2549f65865',
    //          message: 'You should reply to this message, Friend!'
    //      }
    //
    private boolean tryCloudBuzzMyDevice(@NonNullNonEmpty String from, String action, @NonNull Map<String, String> data) {
        //  Cloud voice assistants (e.g., 'Alexa', 'Google Home'), can send this with no action.
        if (action != null && !"buzz".equalsIgnoreCase(action)) {
            return false;
        }

        // Source and tag are lowercased to match the lowercased resource lists, so 'Amazon' and
        // 'KEYPAD' would match entries 'amazon' and 'keypad'.
        String source = data.get("source");
        if (source != null) {
            source = source.toLowerCase();
        }

        String message = data.get("message");
        String macAddress = data.get("mac_address");
        String deviceTag = data.get("tag");
        if (deviceTag != null) {
            deviceTag = deviceTag.toLowerCase();
        }
        PbLog.v(TAG, "#PUSH tryCloudBuzzMyDevice: tag=" + PbStringUtils.quote(deviceTag));
        PbLog.v(TAG, "#PUSH tryCloudBuzzMyDevice: source=" + PbStringUtils.quote(source));
        PbLog.v(TAG, "#PUSH tryCloudBuzzMyDevice: macAddress=" + PbStringUtils.quote(macAddress));

        // The lists hold only resource strings, so contains(null) is false and a message without a
        // tag or source is rejected here.
        if (!mVoiceTags.contains(deviceTag)) {
            return false;
        }
        if (!mVoiceAssistants.contains(source)) {
            return false;
        }

        if (macAddress == null) {
            return false;
        }
        // The lookup uses a fresh Realm that the finally closes, also on the early false returns.
        Realm realm = getNewRealmInstance();
        try {
            PbHiveDeviceManager deviceManager = getDeviceManager();
            RealmDeviceModel device = deviceManager.getDeviceModel(realm, macAddress, /*modelType=*/null);
            if (device == null) {
                return false;
            }

            String deviceTagToUse = device.getDeviceTag();
            if (deviceTagToUse != null) {
                deviceTagToUse = deviceTagToUse.toLowerCase();
            }
            PbLog.v(TAG, "#PUSH tryCloudBuzzMyDevice: deviceTag=" + PbStringUtils.quote(deviceTagToUse));
            // The device's own stored tag must equal the message tag after both are lowercased;
            // stored 'Keypad' matches message tag 'keypad', while an untagged device never matches
            // because the message tag is non-null here.
            if (!PbObjects.equals(deviceTagToUse, deviceTag)) {
                return false;
            }

            PbLog.v(TAG, "#PUSH tryCloudBuzzMyDevice: beepDevice(...)");
            deviceManager.beepDevice(device);
        } finally {
            realm.close();
        }

        // Returning true makes onFirebaseRemoteMessage stop dispatching; it is returned once
        // beepDevice has been called.
        return true;
    }

    /**
     * Claims any 'buzz' or action-less message whose tag is 'phone' in any case, with no source or
     * voice-tag check, and fires a FindMyPhone action through the action manager.
     */
    private boolean tryCloudBuzzMyPhone(@NonNullNonEmpty String from, String action, @NonNull Map<String, String> data) {
        //  Cloud voice assistants (e.g., 'Alexa', 'Google Home'), can send this with no action.
        if (action != null && !"buzz".equalsIgnoreCase(action)) {
            return false;
        }

        String source = data.get("source");
        String message = data.get("message");
        boolean findMyPhone = PbBoolean.toBoolean(data.get("phone"));

        if (!"phone".equalsIgnoreCase(data.get("tag"))) {
            return false;
        }
        // A null or empty source is replaced by the localized unknown-assistant string, which then
        // goes into the bundle as the action's device name.
        if (PbStringUtils.isNullOrEmpty(source)) {
            source = getString(R.string.voice_assistant_unknown);
        }

        Bundle triggerBundle = new Bundle();
        triggerBundle.putLong("Action.EXTRA_DEVICE_ID", 0L);
        triggerBundle.putInt("Action.EXTRA_TRIGGER_TYPE", TriggerTypes.FindMyPhone);
        triggerBundle.putString("EXTRA_ACTION_DEVICE_NAME", source);

        getActionManager().triggerAction(triggerBundle, /*isNewActionTrigger=*/true);

        return true;
    }

    private boolean tryCloudLocateMyDevice(@NonNullNonEmpty String from, String action, @NonNull Map<String, String> data) {
        //  Cloud voice assistants (e.g., 'Alexa', 'Google Home'), can send this with no action.
        if (action != null && !"locate".equalsIgnoreCase(action)) {
            return false;
        }

        //  TODO: locate my tag "mytag"
        //  TODO: locate my headphones
        return false;
    }

    /**
     * Handles 'found' or action-less messages whose tag is exactly 'found' (case-sensitive, unlike
     * the buzz handlers) and that carry a mac_address; the raw latitude, longitude and time
     * strings go to PbLocationUtils.newLocation, and the result goes to the device manager with
     * the message and show flag.
     */
    private boolean tryCloudDeviceFound(@NonNullNonEmpty String from, String action, @NonNull Map<String, String> data) {
        if (action != null && !"found".equalsIgnoreCase(action)) {
            return false;
        }

        String message = data.get("message");
        boolean showMessage = PbBoolean.toBoolean(data.get("showMessage"));
        String deviceMacAddress = data.get("mac_address");
        boolean isFound = PbBoolean.toBoolean(data.get("is_found"));
        String deviceTag = data.get("tag");
        String latitude = data.get("latitude");
        String longitude = data.get("longitude");
        String locationTime = data.get("location_time");

        if (!"found".equals(deviceTag)) {
            return false;
        }

        PbLog.v(TAG, "#PUSH tryCloudDeviceFound: macAddress=" + PbStringUtils.quote(deviceMacAddress));
        if (deviceMacAddress == null) {
            return false;
        }

        Location location = PbLocationUtils.newLocation(latitude, longitude, locationTime);
        getDeviceManager().tryLostDeviceFound(deviceMacAddress, location, message, showMessage);

        return true;
    }
    ///endregion
}
