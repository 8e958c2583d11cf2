/*
 * Checks that a manager built without an interface type scans USB and Bluetooth LE at once and
 * reports both scales to the one callback. It also checks that getVersionName returns the
 * library's version string.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.starmicronics.starmgsio.stubs.StandInBleScale;
import com.starmicronics.starmgsio.stubs.StandInUsbScale;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarDeviceManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void scanFindsUsbAndBluetoothScalesForOneCallback() throws Exception {
        new StandInUsbScale(StandInUsbScale.VENDOR_ID, 1, 4, "USB Scale").attach(context);
        StandInBleScale.switchOnBluetooth(context);
        StandInBleScale bleScale = new StandInBleScale("00:11:62:00:00:07", "BLE Scale");
        StarDeviceManager manager = new StarDeviceManager(context);
        Recorder app = new Recorder();

        manager.scanForScales(app.discovery);
        // The USB scale is found by the scan itself; the Bluetooth LE scale must advertise while
        // the scan runs.
        bleScale.advertise();
        Recorder.await(() -> app.found.size() == 2);
        manager.stopScan();
        // Compared as a set because the two reports may arrive in either order. The USB identifier
        // "1-4" is built from the two numbers passed when it was attached.
        Set<String> found = new HashSet<>();
        for (ConnectionInfo info : app.found) {
            found.add(info.getInterfaceType() + " " + info.getIdentifier());
        }
        assertEquals(new HashSet<>(Arrays.asList("BLE 00:11:62:00:00:07", "USB 1-4")), found);
    }

    @Test
    public void versionNameIsTheLibrarys() {
        assertEquals("1.1.0", StarDeviceManager.getVersionName());
    }
}
