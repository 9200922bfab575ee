/*
 * Checks each plugin action end to end through the Runner. Every test sends lines as the app's
 * JavaScript would, then compares the decoded callback results, injected JavaScript and started
 * screens, in their order. @Before gives each test a fresh app with BLE present and an adapter
 * that is on. It also resets the Radio stub's static failure code, which would otherwise carry
 * from one test into the next. Most tests call initPlugin first, since other actions are refused
 * before it.
 */
package com.mr.MrBluetoothPlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.content.pm.PackageManager;

import com.mr.example.Runner;
import com.mr.stubs.Radio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.HexFormat;
import java.util.List;

/** Each job through the example app and Cordova's bridge, as the runner drives them. */
@RunWith(RobolectricTestRunner.class)
public class MrBluetoothPluginTest {
    /**
     * Left unclosed so tests append ,-59] for a given TX power or ] for the default; the two
     * strings after the UUID come out as 0001 and 0002 in the advertised bytes.
     */
    private static final String BEACON = "startBroadcasting [\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"1\",\"2\"";
    /**
     * Prefix shared by the enable and discoverable request screens; tests append ENABLE or
     * DISCOVERABLE.
     */
    private static final String SCREEN = "screen android.bluetooth.adapter.action.REQUEST_";
    /**
     * JUnit makes a new instance for each test, so each test has its own Runner and callback
     * numbering.
     */
    private final Runner runner = new Runner();
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        Radio.Advertiser.failWith = 0;
        runner.start();
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Because the adapter is on from here, the first initPlugin reports poweredOn.
        shadowOf(adapter).setEnabled(true);
    }

    private static String event(String name) {
        return "js cordova.fireWindowEvent('MrBluetoothPlugin." + name + "');";
    }

    private String advertised() {
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        // Returns the manufacturer data stored under ID 0x004C in the last advertisement, as
        // lowercase hex.
        return HexFormat.of().formatHex(advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x004C));
    }

    @Test
    public void initPluginAnswersOkSetsTheFlagsAndReportsTheAdapterOn() {
        // The first initPlugin answers OK, then fires poweredOn and sets the support flags,
        // ANDROID_BROADCAST_SUPPORT twice, in exactly this order.
        assertEquals(List.of("OK OK", event("poweredOn"),
                "js cordova.plugins.MrBluetoothPlugin.ANDROID_BROADCAST_SUPPORT = true;",
                "js cordova.plugins.MrBluetoothPlugin.ANDROID_VALID_VERSION = true;",
                "js cordova.plugins.MrBluetoothPlugin.ANDROID_BROADCAST_SUPPORT = true;",
                "js cordova.plugins.MrBluetoothPlugin.ANDROID_BLE_SUPPORT = true;"), runner.send("initPlugin []"));
        // A second initPlugin answers OK only, with no events or flags again.
        assertEquals(List.of("OK OK"), runner.send("initPlugin []"));
    }

    @Test
    public void onADeviceWithoutBluetoothInitPluginAnswersOkAndEnableBTFails() {
        // Set before initPlugin: initialisation still succeeds, and the missing adapter shows only
        // when an action needs it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("OK OK", runner.send("initPlugin []").get(0));
        assertEquals(List.of("ERROR NO_BLUETOOTH_ADAPTER"), runner.send("enableBT []"));
    }

    @Test
    public void actionsBeforeInitPluginAndUnknownActionsAreRefused() {
        assertEquals(List.of("ERROR NOT_INTIALIZED"), runner.send("enableBT []"));
        runner.send("initPlugin []");
        // scan is not an action the plugin knows, so it is refused even after initPlugin.
        assertEquals(List.of("ERROR INVALID_CALL"), runner.send("scan []"));
    }

    @Test
    public void promptBTStartsTheEnableScreen() {
        runner.send("initPlugin []");
        // The enable screen carries no extras, which prints as null.
        assertEquals(List.of("OK OK", SCREEN + "ENABLE null"), runner.send("promptBT []"));
    }

    @Test
    public void disableBTAndEnableBTSwitchTheAdapter() {
        runner.send("initPlugin []");
        // Each switch answers OK and then fires its event, because the stubbed adapter broadcasts
        // the new state.
        assertEquals(List.of("OK OK", event("poweredOff")), runner.send("disableBT []"));
        assertEquals(List.of("OK OK", event("poweredOn")), runner.send("enableBT []"));
    }

    @Test
    public void turnVisibilityOnAsksForTheDurationGivenOr120Seconds() {
        runner.send("initPlugin []");
        String screen = SCREEN + "DISCOVERABLE Bundle[{android.bluetooth.adapter.extra.DISCOVERABLE_DURATION=";
        assertEquals(List.of("OK OK", screen + "300}]"), runner.send("turnVisibilityOn [300]"));
        // A duration of 0 is replaced by 120 seconds.
        assertEquals(List.of("OK OK", screen + "120}]"), runner.send("turnVisibilityOn [0]"));
    }

    @Test
    public void startBroadcastingAdvertisesAnIBeaconWithTheTxPowerGivenOrTheDefault() {
        runner.send("initPlugin []");
        assertEquals(List.of("OK OK", event("didStartAdvertising")), runner.send(BEACON + ",-59]"));
        // The last byte is the TX power: -59 is 0xc5 (256 - 59 = 197).
        assertEquals("02152f234454cf6d4a0fadf2f4911ba9ffa600010002c5", advertised());
        runner.send(BEACON + "]");
        // Without a TX power the last byte is 0x8d, that is -115.
        assertEquals("02152f234454cf6d4a0fadf2f4911ba9ffa6000100028d", advertised());
    }

    @Test
    public void startBroadcastingFailsOnADeviceWithoutBle() {
        // Removed after @Before has built the app, so this covers a check made at initPlugin or
        // later, not at activity creation.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        runner.send("initPlugin []");
        assertEquals(List.of("ERROR ERR_START_BROADCASTING"), runner.send(BEACON + "]"));
    }

    @Test
    public void anAdvertisementThatTheRadioRefusesFails() {
        runner.send("initPlugin []");
        // Set after initPlugin so only the advertise request is refused; the stub then calls
        // onStartFailure with this code.
        Radio.Advertiser.failWith = AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS;
        // A refusal answers the call with an error and also fires didFailDiscovery.
        assertEquals(List.of("ERROR START_ADVERTISING_KO", event("didFailDiscovery")), runner.send(BEACON + "]"));
    }

    @Test
    public void stopBroadcastingReportsAStopOnlyAfterAnAdvertisement() {
        runner.send("initPlugin []");
        // With nothing advertised, stopping answers OK without the didStopAdvertising event.
        assertEquals(List.of("OK OK"), runner.send("stopBroadcasting []"));
        runner.send(BEACON + "]");
        assertEquals(List.of("OK OK", event("didStopAdvertising")), runner.send("stopBroadcasting []"));
    }

    @Test
    public void discoveryBroadcastsFireDiscoveryEventsUntilTheActivityIsDestroyed() {
        runner.send("initPlugin []");
        // System broadcasts give no callback result, only events.
        assertEquals(List.of(event("didStartDiscovery")), runner.send(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(List.of(event("didFinishDiscovery")), runner.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        runner.app.destroy();
        // After destroy the plugin no longer reacts to the discovery broadcast.
        assertEquals(List.of(), runner.send(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    }
}
