/*
 * Walks the app's screens as a user would, under Robolectric. Activities are started from the
 * launcher intent or a resolved link, then followed through the intents they ask Android to start.
 * Fields, clicks, menu items and dialog buttons are driven by view id. signIn builds on
 * requestCode: it types the code the server generated and waits until the sign-in screen finishes
 * and the user's sync settles, then opens home. Checks read the screens' views, the Realm user and
 * device, and the server's stored users and devices, with HiveTestServer.await wherever a result
 * arrives asynchronously.
 */
package com.bralara.hive.app;

import static com.bralara.hive.app.AppStartTest.follow;
import static com.bralara.hive.app.AppStartTest.launch;
import static com.bralara.hive.app.AppStartTest.launcherIntent;
import static com.bralara.hive.app.AppStartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralara.hive.HiveTestServer;
import com.bralara.hive.HiveUserTestBase;
import com.bralara.stubs.StandInBleTag;

import io.realm.com_bralara_hive_data_RealmUserModelRealmProxyInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Each screen's job, through the app as started from the manifest, against the stand-in server and tag. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends HiveUserTestBase {
    public ScreensTest() {
        super("screens", "0E:0E:00:00:%02X:01");
    }

    @Before
    public void setUp() {
        // No device is set up here; tests that need one call sServer.addDevice before signIn.
        enableScanning(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View view(Object screen, int id) {
        // An Activity is searched from its window's decor view and a DialogFragment from its own
        // view; any other screen type fails the cast.
        final View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : ((DialogFragment) screen).getView();
        return root.findViewById(id);
    }

    private static TextView field(Object screen, int id) {
        return (TextView) view(screen, id);
    }

    private static void type(Object screen, int id, String text) {
        // Sets the text with no focus change, so listeners that save when focus leaves do not
        // fire; edit covers that case.
        field(screen, id).setText(text);
    }

    /** Types into a field the way a user leaves it: focus in, type, focus out. */
    private static void edit(Object screen, int id, String text) {
        final TextView field = field(screen, id);
        // The detail and user-settings tests read Realm right after this, so the value has to be
        // saved when focus leaves the field.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    private static void click(Object screen, int id) {
        view(screen, id).performClick();
        // Idles after each click so that whatever the click posted has run before the next check.
        idle();
    }

    private static View row(Activity screen, int position) {
        // Idles first so pending layout can bind the holders. Null means that adapter position is
        // not laid out yet, which callers poll on through await.
        idle();
        final RecyclerView.ViewHolder holder = ((RecyclerView) view(screen, R.id.recycler_view)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static Activity menu(Activity screen, int id) throws Exception {
        // Selecting the item makes the activity start a screen, which follow then builds and
        // shows.
        shadowOf(screen).clickMenuItem(id);
        return follow();
    }

    /** Asks the server to "email" a code. */
    private void requestCode(SignInActivity signIn) throws Exception {
        type(signIn, R.id.signin_request_email, mEmail);
        click(signIn, R.id.signin_request_submit);
        // The request is answered asynchronously; the verify form shows once the answer arrives.
        HiveTestServer.await(() -> view(signIn, R.id.signin_verify_form).isShown());
    }

    /** Asks for a code, types the one the server "emailed", and follows the launcher home once the sync is done. */
    private HomeActivity signIn(SignInActivity signIn) throws Exception {
        requestCode(signIn);
        // codeFor reads back the code the server generated for this email.
        type(signIn, R.id.signin_verify_code, sServer.codeFor(mEmail));
        click(signIn, R.id.signin_verify_submit);
        return home(signIn);
    }

    private HomeActivity home(Activity signIn) throws Exception {
        // Home is reached only after three things hold: the sign-in screen is finishing, the
        // server has stored a gcm_to value for the user, and the Realm user is initialized with no
        // pending remote update.
        HiveTestServer.await(() -> signIn.isFinishing() && sServer.user(mEmail).has("gcm_to")
                && inRealm(realm -> user(realm).isInitialized() && !user(realm).isRemoteUpdatePending()));
        // Opens the activity sign-in started and follows where it routes, which must be
        // HomeActivity. A first row appearing means the list has been filled.
        final HomeActivity home = (HomeActivity) launch(shadowOf(mApplication).getNextStartedActivity());
        HiveTestServer.await(() -> row(home, 0) != null);
        return home;
    }

    private HomeActivity signIn() throws Exception {
        return signIn((SignInActivity) launch(launcherIntent()));
    }

    /** Opens the link as the package manager resolves it. */
    private Activity open(String uri) throws Exception {
        // setPackage limits resolution to this app. The resolved component is then set explicitly,
        // because open(Intent) loads the activity class from the component name.
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(mApplication.getPackageName());
        link.setComponent(mApplication.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        final Activity signIn = launch(link);
        assertEquals(SignInActivity.class, signIn.getClass());
        return signIn;
    }

    @Test
    public void theHttpVerifyLinkSignsIn_launcherRoutesASignedInUserHome_andAVerifyLinkToSignInWithTheCode() throws Exception {
        requestCode((SignInActivity) launch(launcherIntent()));
        // Once a code has been requested, opening the http verify link with the right email and
        // code completes sign-in by itself.
        home(open("http://hive3.app.bralara.com/verify?email=" + mEmail + "&code=" + sServer.codeFor(mEmail)));
        assertEquals(HomeActivity.class, launch(launcherIntent()).getClass());

        // A bralara: scheme verify link opens sign-in with the verify form shown and both the
        // email and the code filled in.
        final Activity signIn = open("bralara://verify?email=other@example.com&code=123456");
        assertTrue(view(signIn, R.id.signin_verify_form).isShown());
        assertEquals("other@example.com", field(signIn, R.id.signin_request_email).getText().toString());
        assertEquals("123456", field(signIn, R.id.signin_verify_code).getText().toString());
    }

    @Test
    public void signsInWithTheEmailedCode_notWithAnInvalidEmail_andAfterTheScreenTurnsWhileACodeIsRequested() throws Exception {
        // The launcher is opened only so it starts sign-in. That screen is then built by hand to
        // keep its controller for recreate.
        AppStartTest.open(launcherIntent());
        final ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, shadowOf(mApplication).getNextStartedActivity()).setup().visible();
        type(controller.get(), R.id.signin_request_email, "screens@example");
        // An address with no dot after the @ leaves submit disabled.
        assertFalse(view(controller.get(), R.id.signin_request_submit).isEnabled());
        type(controller.get(), R.id.signin_request_email, mEmail);
        view(controller.get(), R.id.signin_request_submit).performClick();
        // The screen is recreated while the first request is in flight. signIn then repeats the
        // request on the new instance, types the code and must still reach home.
        signIn(controller.recreate().get());
        assertEquals(mEmail, inRealm(realm -> user(realm).getEmailAddress()));
    }

    @Test
    public void footerAndMigrationLinksOpenTheBrowser_andDebugTypedThenTheLogoTogglesDebugMode() throws Exception {
        final Activity signIn = launch(launcherIntent());
        // Each pair is a clickable view and the string resource holding the URL its ACTION_VIEW
        // intent must carry.
        for (int[] link : new int[][] {{R.id.textFooter, R.string.sign_in_footer_url}, {R.id.signin_request_facebook_button, R.string.facebook_migration_url}}) {
            click(signIn, link[0]);
            final Intent browser = shadowOf(signIn).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(signIn.getString(link[1]), browser.getDataString());
        }
        // Typing debug and then tapping the logo toggles debug mode, on the first pass and off on
        // the second. Each time the email field is cleared, and the debug label shows only while
        // debug mode is on.
        for (boolean enabled : new boolean[] {true, false}) {
            type(signIn, R.id.signin_request_email, "debug");
            click(signIn, R.id.signin_logo);
            assertEquals(enabled, mHiveManager.getDebugEnabled());
            assertEquals(enabled, view(signIn, R.id.debug_mode_text).isShown());
            assertEquals("", field(signIn, R.id.signin_request_email).getText().toString());
        }
    }

    @Test
    public void claimsATagByItsButtonAndAName_evenWhenTheScreenTurnsWhileClaiming() throws Exception {
        final HomeActivity home = signIn();
        // With no tags, the first row is the add entry, which opens DeviceClaimActivity.
        row(home, 0).performClick();
        final Activity claim = follow();
        assertEquals(DeviceClaimActivity.class, claim.getClass());

        final StandInBleTag tag = StandInBleTag.finder(mApplication, mMac);
        // The claim screen starts the naming screen once the tag has advertised and then had its
        // button pressed.
        tag.advertise(false);
        tag.advertise(true);
        HiveTestServer.await(() -> shadowOf(mApplication).peekNextStartedActivity() != null);
        final Intent nameIntent = shadowOf(mApplication).getNextStartedActivity();
        final ActivityController<DeviceClaimNameActivity> naming = Robolectric.buildActivity(DeviceClaimNameActivity.class, nameIntent).setup().visible();
        type(naming.get(), R.id.editDeviceName, "Wallet");
        // IME_ACTION_DONE on the name field sends the claim, as the keyboard's done key would.
        field(naming.get(), R.id.editDeviceName).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The screen turns while the claim is sent: the claim goes on, and its answer finishes the turned screen.
        final Activity name = naming.recreate().get();
        HiveTestServer.await(name::isFinishing);

        // The server now holds the device under the typed name and the user's id.
        assertEquals("Wallet", sServer.device(mMac).get("device_name").getAsString());
        assertEquals(sServer.user(mEmail).get("id"), sServer.device(mMac).get("user_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        // The naming screen's result is handed back to the claim screen by hand, which finishes
        // it. Home then lists the new name.
        shadowOf(claim).receiveResult(nameIntent, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        assertTrue(claim.isFinishing());
        HiveTestServer.await(() -> texts(view(home, R.id.recycler_view)).contains("Wallet"));
    }

    private static DeviceSettingsDialogFragment sheet(HomeActivity home) {
        // Tapping the tag's row shows the settings sheet under this fragment tag; null means it is
        // not shown.
        row(home, 0).performClick();
        idle();
        return (DeviceSettingsDialogFragment) home.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG_DEVICE_SETTINGS");
    }

    @Test
    public void homeListsTheTags_andTheSettingsSheetShowsBatteryAndActions_savesNameVoiceTagAndLost_andUnclaims() throws Exception {
        sServer.addDevice(mEmail, mMac, 5, "Keys");
        final HomeActivity home = signIn();
        // One tag row plus the add entry.
        assertEquals("Keys\nAdd new\n", texts(view(home, R.id.recycler_view)));
        final DeviceSettingsDialogFragment sheet = sheet(home);
        // Battery reads "unknown" until the tag has advertised.
        assertEquals(home.getString(R.string.unknown), field(sheet, R.id.textDeviceBatteryLevelPercent).getText().toString());
        // A 2900 mV advertisement must show as 75%; the conversion is done in the app.
        StandInBleTag.finder(mApplication, mMac).setBatteryMilliVolts(2900).advertise(false);
        HiveTestServer.await(() -> field(sheet, R.id.textDeviceBatteryLevelPercent).getText().toString().equals("75%"));
        // The button's and the left-behind ActionAssignmentFragments, each with the alarm.
        assertEquals("Sound alarm\nPlay a sound\nInfo\nSound alarm\nWhen the tag is left behind\nInfo\n",
                texts(view(sheet, R.id.containerMultiFunctionButtonActions)) + texts(view(sheet, R.id.containerLeftBehindActions)));
        type(sheet, R.id.editDeviceName, "Wallet");
        ((Spinner) view(sheet, R.id.spinnerVoiceTag)).setSelection(2);
        // Per the Realm check below, spinner position 2 saves the voice tag Wallet, the typed
        // name. The switch marks the tag as lost.
        click(sheet, R.id.switchLost);
        click(sheet, R.id.textSave);

        // Saving sets the sheet's result to Saved and writes the name, voice tag and lost flag to
        // Realm. The list refreshes asynchronously.
        assertEquals(DeviceSettingsDialogFragment.Result.Saved, sheet.getResult());
        assertTrue(inRealm(realm -> device(realm).getName().equals("Wallet") && device(realm).getDeviceTag().equals("Wallet") && device(realm).isLost()));
        HiveTestServer.await(() -> texts(view(home, R.id.recycler_view)).startsWith("Wallet"));

        final DeviceSettingsDialogFragment unclaim = sheet(home);
        // Unclaim asks for confirmation in a child AlertDialog fragment, and its positive button
        // confirms.
        click(unclaim, R.id.buttonUnclaim);
        final DialogFragment prompt = (DialogFragment) unclaim.getChildFragmentManager().findFragmentByTag("FRAGMENT_DIALOG_UNCLAIM");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once the server and Realm have both dropped the device and the sheet is detached,
        // which leaves it no fragment manager.
        HiveTestServer.await(() -> sServer.device(mMac) == null && inRealm(this::device) == null && unclaim.getFragmentManager() == null);
    }

    @Test
    public void deviceListOpensTheDetailScreen_whereAnEditedNameIsSaved() throws Exception {
        sServer.addDevice(mEmail, mMac, 5, "Keys");
        // The devices-list menu item opens a list whose first row is the tag.
        final Activity list = menu(signIn(), R.id.action_devices_list);
        row(list, 0).performClick();
        final Activity detail = follow();
        assertEquals(DeviceDetailActivity.class, detail.getClass());
        edit(detail, R.id.editDeviceName, "Wallet");
        // The name is saved when edit takes focus away, and Realm is read straight after.
        assertEquals("Wallet", inRealm(realm -> device(realm).getName()));
    }

    @Test
    public void aLongPressInTheDeviceListUnclaims() throws Exception {
        sServer.addDevice(mEmail, mMac, 5, "Keys");
        final AppCompatActivity list = (AppCompatActivity) menu(signIn(), R.id.action_devices_list);
        // A long press opens the unclaim prompt. idle lets the fragment commit before it is looked
        // up by tag.
        row(list, 0).performLongClick();
        idle();
        final DialogFragment prompt = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG_DEVICE_UNCLAIM");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HiveTestServer.await(() -> sServer.device(mMac) == null && inRealm(this::device) == null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void userSettingsSaveThePhotoNamesPhoneAddressAndSwitches() throws Exception {
        final Activity settings = menu(signIn(), R.id.action_user_settings);
        // The starting switch values come from the sync, so they are read first and the test only
        // checks that each click flips them.
        final boolean metric = inRealm(realm -> user(realm).isMetric());
        final boolean feedback = inRealm(realm -> user(realm).isActionFeedbackEnabled());
        edit(settings, R.id.editUserFirstName, "Ada");
        edit(settings, R.id.editUserLastName, "Lovelace");
        edit(settings, R.id.editUserPhoneNumber, "+44 20 7946 0000");
        edit(settings, R.id.editUserPostalAddress, "12 St James's Square, London");
        click(settings, R.id.switchUserIsMetric);
        click(settings, R.id.switchUserActionFeedbackEnabled);

        // The camera's answer to the pick/capture chooser: a 400x300 photo, scaled to 200x150 and stored cropped square as PNG.
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA granted, tapping add-photo starts a chooser for a result.
        click(settings, R.id.imageUserAdd);
        final Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's answer carries a 400x300 bitmap in the data extra.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        // The stored bytes are read through the generated Realm proxy's getter for the image
        // field.
        final byte[] png = inRealm(realm -> ((com_bralara_hive_data_RealmUserModelRealmProxyInterface) user(realm)).realmGet$imageBytes());
        // A PNG file starts with byte 0x89 and then the ASCII letters PNG, so bytes 1 to 3 spell
        // PNG.
        assertEquals("PNG", new String(png, 1, 3));
        // A square crop of a 200x150 image is at most 150 on a side, so a height of 150 confirms
        // both the scaling and the crop.
        assertEquals(150, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
        assertTrue(view(settings, R.id.imageUserRemove).isShown());
        // Removing the photo hides the remove button, and the image is then null in Realm.
        click(settings, R.id.imageUserRemove);
        assertFalse(view(settings, R.id.imageUserRemove).isShown());

        // The assertions run inside the lambda; null is returned because inRealm expects a value
        // back.
        inRealm(realm -> {
            assertNull(user(realm).getImage());
            assertEquals("Ada Lovelace", user(realm).getFirstName() + " " + user(realm).getLastName());
            assertEquals("+44 20 7946 0000\n12 St James's Square, London", user(realm).getPhoneNumber() + "\n" + user(realm).getPostalAddress());
            assertEquals(!metric, user(realm).isMetric());
            assertEquals(!feedback, user(realm).isActionFeedbackEnabled());
            return null;
        });
        // After one click, the metric switch's label names the new setting: imperial if it started
        // metric, metric otherwise.
        assertEquals(settings.getString(metric ? R.string.imperial : R.string.metric), field(settings, R.id.switchUserIsMetric).getText().toString());
    }

    @Test
    public void voiceAssistantTogglesShowTheirInstructions() throws Exception {
        final Activity voice = menu(signIn(), R.id.action_voice_assistant_setup);
        // Each pair is a toggle button and the instructions it shows; two clicks show and then
        // hide them.
        for (int[] pair : new int[][] {{R.id.buttonInstructionsAmazonAlexa, R.id.textInstructionsAmazonAlexa},
                {R.id.buttonInstructionsGoogleAssistant, R.id.textInstructionsGoogleAssistant}}) {
            for (boolean shown : new boolean[] {true, false}) {
                click(voice, pair[0]);
                assertEquals(shown, view(voice, pair[1]).isShown());
            }
        }
    }

    @Test
    public void homeHandsTheNotificationStopIntentToTheHiveManager() throws Exception {
        // A notification with id 77 is posted first so that its removal can be checked.
        signIn();
        ((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE)).notify(77, new Notification());
        // The intent a running action's notification opens (PbHiveActionManager): it names the notification to remove.
        final Intent stop = new Intent(mApplication, LauncherActivity.class).setAction("NOTIFICATION_ACTION_DEVICE_TRIGGER_STOP")
                .putExtra("notificationRequestCode", 77);
        // For a signed-in user the launcher routes the stop intent to home, and handling it
        // removes notification 77.
        assertEquals(HomeActivity.class, launch(stop).getClass());
        assertNull(notification(77));
    }
}
