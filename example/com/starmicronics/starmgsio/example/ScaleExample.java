/*
 * Drives one scale session from the app's side under Robolectric. main passes its arguments as a
 * system property, runs run() as a JUnit test and exits with 1 if it fails. run scans until two
 * scales are reported, then hands each one to use, which connects, waits for a reading equal to
 * each weight in turn, requests a zero-point adjustment and disconnects. The callbacks and the
 * waiting code share found, results and latest. Every wait goes through waitFor, which turns the
 * main looper so that queued callbacks run, and gives up after 15 seconds.
 */
package com.starmicronics.starmgsio.example;

import android.app.Application;

import com.starmicronics.starmgsio.ConnectionInfo;
import com.starmicronics.starmgsio.Scale;
import com.starmicronics.starmgsio.ScaleCallback;
import com.starmicronics.starmgsio.ScaleData;
import com.starmicronics.starmgsio.ScaleSetting;
import com.starmicronics.starmgsio.StarDeviceManager;
import com.starmicronics.starmgsio.StarDeviceManagerCallback;
import com.starmicronics.starmgsio.stubs.MainThread;
import com.starmicronics.starmgsio.stubs.StandInBleScale;
import com.starmicronics.starmgsio.stubs.StandInScale;
import com.starmicronics.starmgsio.stubs.StandInUsbScale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: what an app writes to find scales, connect, read weights, ask for a zero-point
 * adjustment and disconnect. Robolectric stands in for Android, with one USB and one Bluetooth LE
 * stand-in scale from stubs/ attached; the weights put on them come from the command line.
 * Not a test: main runs it under Robolectric's runner (see the README for the command).
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    public static void main(String[] args) {
        // A system property is used because JUnitCore builds and runs the test class itself and
        // passes it no arguments.
        System.setProperty("example.weights", String.join(" ", args));
        // Failures are printed with their stack traces, and the exit status is 0 only when run
        // passed.
        Result result = JUnitCore.runClasses(ScaleExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Scales reported by the scan, in the order the callback got them; run waits until it holds
     * two.
     */
    private final List<ConnectionInfo> found = new ArrayList<>();
    /**
     * Result codes from the connect, setting and disconnect callbacks, in arrival order. use
     * clears it for each scale and counts entries to tell which reply has come: 1 for connect, 2
     * for the zero point, 3 for disconnect.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * Newest reading only, overwritten by every delivery, so waits compare its value rather than
     * count readings.
     */
    private ScaleData latest;

    @Test
    public void run() throws Exception {
        // Trimmed, then split on runs of whitespace, so " 1.5  2 " becomes the two weights 1.5 and
        // 2.
        String[] weights = System.getProperty("example.weights").trim().split("\\s+");
        Application context = RuntimeEnvironment.getApplication();

        // The host's part: a USB scale plugged in, a Bluetooth LE scale in range.
        StandInUsbScale usbScale = new StandInUsbScale(StandInUsbScale.VENDOR_ID, 1, 2, "USB Scale").attach(context);
        // Bluetooth must be on before scanning, or no Bluetooth LE scale is reported (compare
        // BleScaleTest.scanWithBluetoothOffFindsNothing).
        StandInBleScale.switchOnBluetooth(context);
        StandInBleScale bleScale = new StandInBleScale("00:11:62:00:00:01", "BLE Scale");

        // Built without an interface type, the manager scans USB and Bluetooth LE together, as
        // StarDeviceManagerTest checks.
        StarDeviceManager manager = new StarDeviceManager(context);
        manager.scanForScales(new StarDeviceManagerCallback() {
            @Override
            public void onDiscoverScale(ConnectionInfo connectionInfo) {
                System.out.println("Found " + connectionInfo.getInterfaceType() + " scale "
                        + connectionInfo.getIdentifier() + " \"" + connectionInfo.getDeviceName() + "\"");
                found.add(connectionInfo);
            }
        });
        // An advertisement reaches only scans already running, so it must follow scanForScales;
        // the attached USB scale is found by the scan on its own.
        bleScale.advertise();
        waitFor("two scales", () -> found.size() == 2);
        manager.stopScan();

        for (ConnectionInfo info : found) {
            // Each ConnectionInfo is paired with the scale behind its interface type, so use can
            // change that scale's load.
            boolean usb = info.getInterfaceType() == ConnectionInfo.InterfaceType.USB;
            use(manager.createScale(info), usb ? usbScale : bleScale, info.getInterfaceType() + " " + info.getIdentifier(), weights);
        }
        System.out.println("Library version " + StarDeviceManager.getVersionName());
    }

    /**
     * Connects to one scale and steps it through readings, a zero-point adjustment and a
     * disconnect. Each step is recognised only by how many results have arrived, so the replies
     * must come in that order. If the connect result is not success it returns at once, with no
     * readings or disconnect.
     */
    private void use(Scale scale, StandInScale standIn, final String name, String[] weights) throws Exception {
        results.clear();
        scale.connect(new ScaleCallback() {
            @Override
            public void onConnect(Scale scale, int result) {
                System.out.println(name + ": connect " + result);
                results.add(result);
            }

            @Override
            public void onDisconnect(Scale scale, int result) {
                System.out.println(name + ": disconnect " + result);
                results.add(result);
            }

            @Override
            public void onUpdateSetting(Scale scale, ScaleSetting setting, int result) {
                System.out.println(name + ": " + setting + " " + result);
                results.add(result);
            }

            @Override
            public void onReadScaleData(Scale scale, ScaleData scaleData) {
                latest = scaleData;
            }
        });
        waitFor("the connect result", () -> results.size() == 1);
        if (results.get(0) != Scale.CONNECT_SUCCESS) {
            return;
        }

        for (String weight : weights) {
            final BigDecimal load = new BigDecimal(weight);
            // Changing load changes what the scale reports. The wait compares doubles, so "2.50"
            // and "2.5" both match a reading of 2.5.
            standIn.load = load;
            waitFor("a reading of " + load, () -> latest != null && latest.getWeight() == load.doubleValue());
            print(name);
        }

        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        waitFor("the zero-point result", () -> results.size() == 2);
        // Cleared so that the next wait accepts only a reading delivered after the adjustment
        // reply.
        latest = null;
        waitFor("the next reading", () -> latest != null);
        print(name);

        scale.disconnect();
        // Third result: the disconnect reply.
        waitFor("the disconnect result", () -> results.size() == 3);
    }

    /**
     * Prints the weight with as many decimals as the reading itself carries; for 12.345 with 3
     * places that is "12.345". The raw frame's CR LF is removed so it stays on one line.
     */
    private void print(String name) {
        System.out.println(name + ": " + String.format("%." + latest.getNumberOfDecimalPlaces() + "f", latest.getWeight())
                + " " + latest.getUnit() + " " + latest.getStatus() + " " + latest.getDataType()
                + " comparator " + latest.getComparatorResult() + " raw \"" + latest.getRawString().replace("\r\n", "") + "\"");
    }

    /** The app's main thread keeps running while it waits, as on Android. */
    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // On timeout it throws, naming what was awaited, which fails run and makes main exit with
        // 1.
        if (!MainThread.runUntil(done, 15000)) {
            throw new IllegalStateException("timed out waiting for " + what);
        }
    }
}
