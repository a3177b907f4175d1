/*
 * Builds the Bluetooth stack the way the hive joins it: a PbBluetoothManager, a PbBleDeviceFactory
 * and a PbDeviceScannerManager that parses adverts into devices. StandInBleTag instances send
 * adverts and answer GATT requests in place of real tags. setUp records each added device, each
 * removal marked expired and each short click in fields that the tests poll through waitFor.
 * waitFor advances the main looper and gives the scanner's worker thread real time, so results
 * reached on either side show up. tearDown stops scanning after each test.
 */
package com.bralara.bluetooth;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceFactory;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures;
import com.bralara.bluetooth.devices.PbBleDeviceFinder;
import com.bralara.bluetooth.devices.PbBleDeviceHoney;
import com.bralara.bluetooth.devices.PbBleDeviceParser;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers;
import com.bralara.stubs.StandInBleTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning and beeping the stand-in tags through the Bluetooth layer, joined as the hive joins it:
 * PbBluetoothManager, PbDeviceScannerManager and PbBleDeviceFactory, supporting models 5, 0 and 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PbDeviceScannerManagerTest {
    /**
     * The prefixes of these two addresses are ones the parser accepts, unlike the addresses used
     * in advertsFromAnUnknownPrefixOrModelAreDropped.
     */
    private static final String FINDER = "0E:0E:11:22:33:44";
    private static final String HONEY = "0E:0A:55:66:77:88";

    private Context context;
    private PbDeviceScannerManager scannerManager;
    /**
     * Read through the callbacks each time the manager asks, so a test can change it before
     * startScanning.
     */
    private int bleSdkVersion = 35;
    private final List<PbBleDevice> added = new ArrayList<>();
    private final List<PbBleDevice> expired = new ArrayList<>();
    /**
     * Counts short clicks only, as the listener installed in onDeviceAdded increments it.
     */
    private int presses;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Location permission and an enabled adapter are granted first, so startScanning is not
        // refused for either.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        final PbBluetoothManager bluetoothManager = new PbBluetoothManager(new PbBluetoothManagerCallbacks() {
            @Override public Context getApplicationContext() { return context; }
            @Override public boolean getDebugScanSoundsEnabled() { return false; }
            // Returns the field's current value, not the value at construction time.
            @Override public int getBleSdkVersion() { return bleSdkVersion; }
            @Override public int getBleScanDurationMillis() { return -1; }
            @Override public int getBleScanPauseMillis() { return -1; }
            @Override public int getBleScanMode() { return 2; }
            @Override public int getBleScanRssiMin() { return -120; }
        });
        final PbBleDeviceFactory factory = new PbBleDeviceFactory(new PbBleDevice.PbBleDeviceCallbacks() {
            @Override public Context getApplicationContext() { return context; }
            @Override public boolean isDebugSpeakEnabled() { return false; }
        });
        scannerManager = new PbDeviceScannerManager(context, bluetoothManager, factory);
        scannerManager.setParserCallbacks(new PbBleDeviceParser.PbBleDeviceParserCallbacks() {
            @Override public boolean isWhitelisted(String deviceNameLower, String macAddress) { return false; }
            // Models 5, 0 and 1 are supported; an advert with any other model number yields no
            // device.
            @Override public boolean isSupportedDeviceModelNumber(int modelNumber) { return Arrays.asList(5, 0, 1).contains(modelNumber); }
            @Override public boolean isInForeground() { return false; }
        });
        scannerManager.attach(new PbDeviceScannerManager.DeviceScannerCallbacks() {
            @Override
            public void onDeviceAdded(PbBleDevice device) {
                added.add(device);
                ((PbBleDeviceFeatures.IFeatureShortClick) device).addListener(feature -> {
                    // Only notifications where the device reports a short click are counted.
                    if (feature.getIsShortClicked()) {
                        presses++;
                    }
                    return false;
                });
            }

            @Override
            public void onDeviceRemoved(PbBleDevice device, long timeoutLengthMillis, boolean isExpired) {
                // Only removals marked expired are recorded; other removals are ignored.
                if (isExpired) {
                    expired.add(device);
                }
            }
        });
    }

    @After
    public void tearDown() {
        // Stopping here keeps one test's scan from reporting into the next test.
        scannerManager.stopScanning();
    }

    @Test
    public void finderAndHoneyAdvertsGiveTheirDevices_onEitherScanner() {
        // SDK 18 and 21 lead the manager to different platform scan APIs, since Android's newer
        // BLE scanner arrived in API 21; both must yield the same devices.
        for (int sdk : new int[] { 18, 21 }) {
            bleSdkVersion = sdk;
            added.clear();
            // Scanning is started again each round, so the second pass uses the newly set version.
            assertTrue(scannerManager.startScanning());
            StandInBleTag.finder(context, FINDER).advertise(false);
            StandInBleTag.honey(context, HONEY, 1).advertise(false);
            waitFor(() -> added.size() == 2);

            final PbBleDevice finder = scannerManager.getScannedDevice(FINDER);
            assertTrue(finder instanceof PbBleDeviceFinder);
            assertEquals(5, finder.getModelNumber());
            assertEquals(FINDER, finder.getMacAddressString());
            final PbBleDevice honey = scannerManager.getScannedDevice(HONEY);
            assertTrue(honey instanceof PbBleDeviceHoney);
            assertEquals(1, honey.getModelNumber());
            assertEquals(HONEY, honey.getMacAddressString());
        }
    }

    @Test
    public void batteryAndTemperatureAreReadFromTheAdvert() {
        scannerManager.startScanning();
        StandInBleTag.finder(context, FINDER).setBatteryMilliVolts(2900).setTemperatureCelsius(23).advertise(false);
        // Waiting on the voltage as well makes sure the advert's readings are parsed before they
        // are checked.
        waitFor(() -> added.size() == 1 && ((PbBleDeviceFinder) added.get(0)).getBatteryLevelMilliVolts() == 2900);

        final PbBleDeviceFinder finder = (PbBleDeviceFinder) added.get(0);
        assertEquals(75, finder.getBatteryLevelPercent());
        assertEquals(23, finder.getTemperatureCelsius());

        // An unchanged reading stays in the set when every trigger is asked for, and leaves it when only changes are.
        final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new HashSet<>(Collections.singleton(new PbBleDeviceTriggers.TriggerTemperatureCelsius(23)));
        // With false, the unchanged temperature trigger stays in the set.
        finder.update(triggers, false);
        assertEquals(1, triggers.size());
        // With true, only changed readings are kept, so the unchanged one is removed.
        finder.update(triggers, true);
        assertTrue(triggers.isEmpty());
    }

    @Test
    public void buttonPressIsReportedOncePerPress() {
        scannerManager.startScanning();
        final StandInBleTag tag = StandInBleTag.finder(context, FINDER);
        tag.advertise(false);
        waitFor(() -> added.size() == 1);
        final PbBleDeviceFinder finder = (PbBleDeviceFinder) added.get(0);

        tag.advertise(true);
        waitFor(() -> presses == 1);
        // The tag repeats its advert while the button is down: the same press.
        tag.setTemperatureCelsius(24).advertise(true);
        waitFor(() -> finder.getTemperatureCelsius() == 24);
        // The repeat, sent with the button still down, must not count as a second press.
        assertEquals(1, presses);

        tag.advertise(false);
        // A released advert clears the click state, which a new press needs in order to count
        // again.
        waitFor(() -> !finder.getIsShortClicked());
        tag.advertise(true);
        waitFor(() -> presses == 2);
    }

    @Test
    public void advertsFromAnUnknownPrefixOrModelAreDropped() {
        scannerManager.startScanning();
        // An unknown prefix and an unsupported model advertise first, both pressed.
        StandInBleTag.finder(context, "0E:99:11:22:33:44").advertise(true);
        StandInBleTag.honey(context, "0E:0B:11:22:33:44", 7).advertise(true);
        // The finder's advert is sent last, and waiting for it shows scanning had run.
        StandInBleTag.finder(context, FINDER).advertise(false);
        waitFor(() -> added.size() == 1);

        assertEquals(FINDER, added.get(0).getMacAddressString());
        // The model-7 honey must leave no device behind in the manager.
        assertNull(scannerManager.getScannedDevice("0E:0B:11:22:33:44"));
    }

    @Test
    public void tagGonePastItsTimeoutIsRemovedAsExpired() {
        scannerManager.startScanning();
        StandInBleTag.finder(context, FINDER).advertise(false);
        waitFor(() -> added.size() == 1);

        // Idled to 10 s before the timeout, the tag is still listed.
        idleFor(PbBleDevice.DEVICE_SCAN_TIMEOUT_MILLIS - 10_000);
        assertNotNull(scannerManager.getScannedDevice(FINDER));
        // 20 s more carries it 10 s past the timeout, so it is removed with isExpired set.
        idleFor(20_000);
        assertEquals(added, expired);
        assertNull(scannerManager.getScannedDevice(FINDER));
    }

    @Test
    public void beepWritesTheAlertOverGattAndDisconnects() {
        scannerManager.startScanning();
        final StandInBleTag finderTag = StandInBleTag.finder(context, FINDER);
        final StandInBleTag honeyTag = StandInBleTag.honey(context, HONEY, 1);
        finderTag.advertise(false);
        honeyTag.advertise(false);
        waitFor(() -> added.size() == 2);

        for (StandInBleTag tag : new StandInBleTag[] { finderTag, honeyTag }) {
            final PbBleDevice device = scannerManager.getScannedDevice(tag == finderTag ? FINDER : HONEY);
            final PbBleDeviceFeatures.IFeatureBeep beep = (PbBleDeviceFeatures.IFeatureBeep) device;
            // requestBeep reports success at once and the device reports beeping before any GATT
            // work runs.
            assertTrue(beep.requestBeep(true));
            assertTrue(beep.getIsBeeping());
            // Idling the looper runs the connect, write and disconnect steps.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, tag.getAlertWrites().size());
            // Each model writes its own alert bytes, exactly once.
            assertArrayEquals(tag == finderTag ? new byte[] { (byte) 0x80, 0x01 } : new byte[] { 0x02 }, tag.getAlertWrites().get(0));
            // The device disconnects again after writing, on the tag's side and in its own state.
            assertFalse(tag.isConnected());
            assertEquals(PbBleDevice.PbBleDeviceConnectionState.Disconnected, device.getConnectionState());
        }
    }

    @Test
    public void aConnectedHoneyGoesOnReadingItsSignalAfterAFailedRead() {
        scannerManager.startScanning();
        // The honey fails its first signal-strength read.
        final StandInBleTag tag = StandInBleTag.honey(context, HONEY, 1).failRssiReads(1);
        tag.advertise(false);
        waitFor(() -> added.size() == 1);

        final PbBleDevice honey = added.get(0);
        assertTrue(honey.connect());
        // The first read is the failed one.
        waitFor(() -> tag.getRssiReads() == 1);
        idleFor(2500);
        // A second read within 2500 ms shows that polling continued after the failure.
        assertEquals(2, tag.getRssiReads());
        honey.disconnect();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the scanner's worker thread and the main looper run until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 400 rounds of 250 ms looper time, 100 s of simulated time in all, with at most 5
        // ms of real sleep per round (2 s in all) to let the worker thread run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idleFor(250);
            // The sleep is skipped once idling alone has made the condition true.
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
