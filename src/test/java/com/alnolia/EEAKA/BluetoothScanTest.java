/*
 * Robolectric tests for the BluetoothScan screen, driven through shadows of the package manager
 * and the Bluetooth adapter. One test starts a scan and feeds the registered LE callback a canned
 * advertisement, then checks the URL logged under tag "Yolo". It then checks that the callback is
 * removed both by the stop button and by destroying the screen mid-scan. The other two tests check
 * that the screen finishes when the user declines to turn Bluetooth on, or when the device lacks
 * BLE.
 */
package com.alnolia.EEAKA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Flags, the Eddystone service UUID, then its service data: a URL frame for https://www.example.com */
    private static final byte[] SCAN_RECORD = {
            0x02, 0x01, 0x06,
            0x03, 0x03, (byte) 0xAA, (byte) 0xFE,
            0x0E, 0x16, (byte) 0xAA, (byte) 0xFE, 0x10, (byte) 0xEB, 0x01, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07};

    @Test
    public void aScanLogsEachEddystoneUrl() {
        // BLE must be reported as a system feature, otherwise the screen takes the no-support path
        // tested last.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ActivityController<BluetoothScan> controller = Robolectric.buildActivity(BluetoothScan.class).setup();
        BluetoothScan screen = controller.get();

        screen.findViewById(R.id.startB).performClick();
        // Exactly one callback shows that one press registers a single scan.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // The device is null and the signal strength is -60, so the logged URL can come only from
        // the scan record. get(0) requires the URL to be the first message under "Yolo".
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(null, -60, SCAN_RECORD);
        assertEquals("URL = https://www.example.com", ShadowLog.getLogsForTag("Yolo").get(0).msg);

        screen.findViewById(R.id.stopB).performClick();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // A scan is started again and left running, so the last assertion shows that the
        // lifecycle, not the stop button, unregisters the callback.
        screen.findViewById(R.id.startB).performClick();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void decliningToTurnOnBluetoothClosesTheScreen() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        ActivityController<BluetoothScan> controller = Robolectric.buildActivity(BluetoothScan.class).setup();

        // With the adapter off, setup has already started the system's enable request.
        // RESULT_CANCELED is the result the system returns when the user declines it.
        Intent prompt = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(controller.get()).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutBleTheScreenSaysSoAndCloses() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BluetoothScan screen = Robolectric.buildActivity(BluetoothScan.class).setup().get();
        // Both checks run straight after setup, with no looper run, so the toast and the finish
        // happen within creation.
        assertEquals("No Ble support!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
