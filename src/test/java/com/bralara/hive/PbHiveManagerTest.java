/*
 * Exercises sign-in, profile sync, token refresh and tag claiming through the hive manager as the
 * running application builds it, talking HTTP to the test server from the base class. Each helper
 * starts an asynchronous request whose callback fills an AtomicReference. HiveTestServer.await
 * then idles the main looper until the answer has arrived, so the tests read as straight steps.
 * Server state is read back through the server's records of the user and device, and local state
 * through Realm instances that are closed after each read.
 */
package com.bralara.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import com.bralara.app.hive3.Hive3Application;
import com.bralara.common.network.PbDataConnectionListener;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.data.RealmUserModel;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/** The hive managers as Hive3Application builds them when Android starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PbHiveManagerTest extends HiveUserTestBase {
    public PbHiveManagerTest() {
        // Emails are "user" plus the test counter, and the counter fills the fifth MAC byte in
        // hex: a counter of 10 gives "AA:BB:CC:DD:0A:01".
        super("user", "AA:BB:CC:DD:%02X:01");
    }

    /**
     * Runs the edit on the signed-in user in a Realm of its own, returning null only to fit
     * inRealm's Function type; inRealm closes the Realm afterwards.
     */
    private void edit(BiConsumer<Realm, RealmUserModel> edit) {
        inRealm(realm -> {
            edit.accept(realm, user(realm));
            return null;
        });
    }

    /** Asks the server to email a code and returns the code it "sent". */
    private String requestCode() throws Exception {
        // Only onSuccess fills this, so a failed request leaves await to time out after 10 s.
        final AtomicReference<String> sent = new AtomicReference<>();
        mHiveManager.getAuthManager().requestUserVerificationCode(mEmail, new PbHiveAuthManager.RequestUserVerificationCodeCallbacks() {
            @Override
            public void onSuccess(String emailAddress) {
                sent.set(emailAddress);
            }

            @Override
            public void onInvalidEmailAddress(String emailAddress) {
            }

            @Override
            public void onError(String emailAddress, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo) {
            }
        });
        HiveTestServer.await(() -> sent.get() != null);
        // The code is taken from the server's record of what it sent, not from the callback.
        return sServer.codeFor(mEmail);
    }

    /** The answer to the code: "signed in", or "refused". */
    private String verify(String code) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        mHiveManager.getAuthManager().requestVerifyUserVerificationCode(mEmail, code, new PbHiveAuthManager.RequestVerifyUserVerificationCodeCallbacks() {
            @Override
            public void onSuccess(@NonNull Realm realm, @NonNull RealmUserModel model) {
                result.set("signed in");
            }

            @Override
            public void onInvalidEmailAddress(String emailAddress) {
            }

            @Override
            public void onInvalidVerificationCode(String verificationCode) {
            }

            @Override
            public void onError(String emailAddress, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo, int resultCode, String resultMessage) {
                // Only success and onError fill the result; the wrong code in refusesAWrongCode is
                // expected as onError, since the other callbacks would leave the wait to time out.
                result.set("refused");
            }
        });
        HiveTestServer.await(() -> result.get() != null);
        return result.get();
    }

    /** Signs in and waits for the sign-in sync to end: the user, the devices, then the push topic sent. */
    private void signIn() throws Exception {
        assertEquals("signed in", verify(requestCode()));
        // Sign-in counts as finished once the push topic ("gcm_to") is on the server and the local
        // user is initialised with no update left to push.
        HiveTestServer.await(() -> sServer.user(mEmail).has("gcm_to") && inRealm(realm -> user(realm).isInitialized() && !user(realm).isRemoteUpdatePending()));
    }

    /** The answer to claiming this test's tag: "claimed NAME", or the error code and message. */
    private String claim(String name) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        mHiveManager.getDeviceManager().claim(mMac, 5, name, new PbHiveDeviceManager.DeviceClaimCallbacks() {
            @Override
            public void onDeviceClaimError(String deviceMacAddress, int errorCode, String errorMessage) {
                // Errors read as "code message", such as "409 Device is already claimed by another
                // user".
                result.set(errorCode + " " + errorMessage);
            }

            @Override
            public void onDeviceClaimSuccess(@NonNull Realm realm, @NonNull RealmDeviceModel deviceModel) {
                result.set("claimed " + deviceModel.getName());
            }
        });
        HiveTestServer.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void startsWithNoUser() {
        // Robolectric creates the application class named in the manifest, so this checks the app
        // as Android starts it.
        assertTrue(mApplication instanceof Hive3Application);
        assertNull(mHiveManager.getLastAuthenticatedAndSignedInUser());
        assertFalse(mHiveManager.getDeviceManager().getBluetoothManager().isScanning());
    }

    @Test
    public void signsInWithTheEmailedCodeAndGetsUserAndDevicesFromTheServer() throws Exception {
        // The tag is on the server before sign-in, so the sign-in sync has to pull it down.
        sServer.addDevice(mEmail, mMac, 5, "Keys");
        signIn();
        edit((realm, user) -> {
            assertEquals(mEmail, user.getEmailAddress());
            // The local user keeps the server's "id" field as its remote id.
            assertEquals(sServer.user(mEmail).get("id").getAsString(), user.getRemoteSqlId());
            assertEquals(sServer.accessTokenFor(mEmail), user.getAccessToken());
            assertEquals("Keys", device(realm).getName());
            assertTrue(device(realm).isOwnedBy(user));
        });
    }

    @Test
    public void refusesAWrongCode() throws Exception {
        final int code = Integer.parseInt(requestCode());
        // The wrong code is the sent one plus 1, wrapped and padded to six digits: a code of
        // 999999 gives "000000", so it always differs from the sent code.
        assertEquals("refused", verify(String.format("%06d", (code + 1) % 1000000)));
        // A refused code leaves no user stored.
        assertNull(mHiveManager.getLastAuthenticatedAndSignedInUser());
    }

    @Test
    public void pushesNamesChangedLocally() throws Exception {
        sServer.addDevice(mEmail, mMac, 5, "Keys");
        signIn();
        edit((realm, user) -> {
            user.setFirstName(realm, "Ada");
            device(realm).setName(realm, "Wallet");
        });
        // Both pushes are awaited together, because the user and the device are sent separately.
        HiveTestServer.await(() -> sServer.user(mEmail).has("firstname") && sServer.device(mMac).get("device_name").getAsString().equals("Wallet"));
        assertEquals("Ada", sServer.user(mEmail).get("firstname").getAsString());
    }

    @Test
    public void refreshesAnExpiredAccessToken() throws Exception {
        signIn();
        final String expired = sServer.accessTokenFor(mEmail);
        // From here the server rejects the token the app holds.
        sServer.expireAccessToken(mEmail);
        // The push of this edit is answered 401, which asks for new tokens.
        edit((realm, user) -> user.setFirstName(realm, "Ada"));
        // Waits until the server has issued a new token and the local user holds that same token.
        HiveTestServer.await(() -> !sServer.accessTokenFor(mEmail).equals(expired)
                && sServer.accessTokenFor(mEmail).equals(inRealm(realm -> user(realm).getAccessToken())));
        // A second edit is pushed with the new token, showing that the refresh took effect.
        edit((realm, user) -> user.setLastName(realm, "Lovelace"));
        HiveTestServer.await(() -> sServer.user(mEmail).has("lastname"));
    }

    @Test
    public void claimsThenUnclaimsATag() throws Exception {
        signIn();
        assertEquals("claimed Wallet", claim("Wallet"));
        // Claiming links the device's user_id on the server to the user's id.
        assertEquals(sServer.user(mEmail).get("id"), sServer.device(mMac).get("user_id"));
        final AtomicReference<String> unclaimed = new AtomicReference<>();
        mHiveManager.getDeviceManager().unclaim(mMac, new PbHiveDeviceManager.DeviceUnclaimCallbacks() {
            @Override
            public void onDeviceUnclaimError(String deviceMacAddress, int errorCode, String errorMessage) {
            }

            @Override
            public void onDeviceUnclaimSuccess(String deviceMacAddress) {
                unclaimed.set(deviceMacAddress);
            }
        });
        HiveTestServer.await(() -> unclaimed.get() != null);
        assertNull(sServer.device(mMac));
        // The tag is gone both from the server and from the local Realm.
        assertNull(inRealm(this::device));
    }

    @Test
    public void refusesToClaimAnotherUsersTag() throws Exception {
        // The tag belongs to another address, "owner." plus this test's email, before this user
        // signs in.
        sServer.addDevice("owner." + mEmail, mMac, 5, "Theirs");
        signIn();
        assertEquals("409 Device is already claimed by another user", claim("Mine"));
        // The refused claim left the other user's name on the tag.
        assertEquals("Theirs", sServer.device(mMac).get("device_name").getAsString());
    }

    @Test
    public void startsScanningWithTheOngoingNotificationAfterSignIn() throws Exception {
        // Permissions and the adapter are set before sign-in, so scanning can start as part of
        // sign-in.
        enableScanning();
        signIn();
        assertTrue(mHiveManager.getDeviceManager().getBluetoothManager().isScanning());
        // The ongoing notification goes to the foreground service, which Android would start.
        assertEquals(mApplication.getString(R.string.scanning), ongoingText());
    }
}
