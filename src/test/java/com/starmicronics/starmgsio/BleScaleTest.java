/*
 * Checks the library's Bluetooth LE path against StandInBleScale under Robolectric. It covers scan
 * filtering and duplicate suppression, readings reassembled from fixed-size notifications,
 * zero-point adjustment results, disconnect reporting, connect retries and connect failures. Each
 * test has its own manager limited to Bluetooth LE, one scale device at a fixed address and one
 * Recorder. connect() switches Bluetooth on first, so tests that need it off must not call it.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.starmicronics.starmgsio.stubs.StandInBleScale;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleScaleTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Creating it registers the device with the default adapter at the address that connect() and
     * the scan test expect.
     */
    private final StandInBleScale standIn = new StandInBleScale("00:11:62:AA:BB:01", "BLE Scale");
    private final StarDeviceManager manager = new StarDeviceManager(context, StarDeviceManager.InterfaceType.BluetoothLowEnergy);
    private final Recorder app = new Recorder();

    /**
     * Builds a Scale from the address alone, with no scan, and fails the test unless the first
     * connect result is success.
     */
    private Scale connect() throws Exception {
        StandInBleScale.switchOnBluetooth(context);
        Scale scale = manager.createScale(new ConnectionInfo.Builder().setBleInfo("00:11:62:AA:BB:01").build());
        scale.connect(app);
        assertEquals(Scale.CONNECT_SUCCESS, (int) Recorder.first(app.connects));
        return scale;
    }

    @Test
    public void scanReportsEachScaleOnceAndNoOtherDevice() throws Exception {
        StandInBleScale.switchOnBluetooth(context);
        // Of these four, only the first is expected to be reported. The repeat of the same scale
        // is suppressed, and the other two devices are not reported as scales.
        StandInBleScale[] advertisers = {standIn, new StandInBleScale("12:34:56:00:00:01", "Headset"),
                new StandInBleScale("00:11:62:00:00:02", null), standIn};
        manager.scanForScales(app.discovery);
        for (StandInBleScale advertiser : advertisers) {
            advertiser.advertise();
        }
        ConnectionInfo info = Recorder.first(app.found);
        assertEquals(ConnectionInfo.InterfaceType.BLE, info.getInterfaceType());
        assertEquals("00:11:62:AA:BB:01", info.getMacAddress());
        assertEquals("BLE Scale", info.getDeviceName());

        // After stopScan an advertisement must not reach the callback; idling 200 ms would let a
        // late delivery show up.
        manager.stopScan();
        standIn.advertise();
        Recorder.idle(200);
        assertEquals(1, app.found.size());

        // Heard again by a new scan that the app stops before the result reaches it.
        manager.scanForScales(app.discovery);
        standIn.advertise();
        manager.stopScan();
        Recorder.idle(200);
        assertEquals(1, app.found.size());
    }

    @Test
    public void scanWithBluetoothOffFindsNothing() throws Exception {
        // Bluetooth was never switched on in this test, so the scan reports nothing even though
        // the scale advertises.
        manager.scanForScales(app.discovery);
        standIn.advertise();
        Recorder.idle(200);
        manager.stopScan();
        assertEquals(0, app.found.size());
    }

    @Test
    public void connectedScaleDeliversReadingsSplitAcrossNotifications() throws Exception {
        // A frame is 26 bytes and a notification carries 20 by default, so this first reading must
        // be put together from two notifications.
        standIn.load = new BigDecimal("0.75");
        standIn.unit = "oz";
        connect();
        ScaleData data = app.nextReading();
        assertEquals(0.75, data.getWeight(), 0);
        assertEquals(2, data.getNumberOfDecimalPlaces());
        assertEquals(ScaleData.Unit.OZ, data.getUnit());

        standIn.load = new BigDecimal("1.25");
        // Readings taken at the old load may still be queued, so this waits for one showing the
        // new weight instead of taking the next one.
        Recorder.await(() -> app.nextReading().getWeight() == 1.25);
    }

    @Test
    public void zeroPointAdjustmentZeroesReadingsOrReportsWhyNot() throws Exception {
        standIn.load = new BigDecimal("3.0");
        // A larger MTU, as Android 14 agrees: a notification as long as a frame.
        standIn.payload = 26;
        Scale scale = connect();
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals(Scale.UPDATE_SETTING_SUCCESS, (int) Recorder.first(app.settings));
        Recorder.await(() -> app.nextReading().getWeight() == 0);
        // The reply has shifted the stream, so each notification now ends with the same start of
        // the next frame; still every notification completes a reading.
        final int notified = standIn.notifications;
        // Snapshots of both counts. Thirty further notifications must yield at least 29 new
        // readings, one fewer than the notification count.
        final int read = app.readings.size();
        Recorder.await(() -> standIn.notifications >= notified + 30);
        Recorder.idle(50);
        assertTrue(app.readings.size() - read >= 29);

        // An unstable scale turns the adjustment away, which the second result reports as
        // rejected.
        standIn.stable = false;
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        Recorder.await(() -> app.settings.size() == 2);
        assertEquals(Scale.UPDATE_SETTING_REQUEST_REJECTED, (int) app.settings.get(1));

        // Once the link has dropped, a request is answered with not connected instead of going
        // unanswered.
        standIn.dropLink();
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        Recorder.await(() -> app.settings.size() == 3);
        assertEquals(Scale.UPDATE_SETTING_NOT_CONNECTED, (int) app.settings.get(2));
    }

    @Test
    public void disconnectIsReportedWhetherAskedForOrNot() throws Exception {
        Scale scale = connect();
        scale.disconnect();
        assertEquals(Scale.DISCONNECT_SUCCESS, (int) Recorder.first(app.disconnects));
        // A second disconnect while already disconnected still gets a reply: not connected.
        scale.disconnect();
        Recorder.await(() -> app.disconnects.size() == 2);
        assertEquals(Scale.DISCONNECT_NOT_CONNECTED, (int) app.disconnects.get(1));

        // Reconnects the same Scale object, then breaks the link without asking, which is reported
        // as an unexpected disconnection.
        scale.connect(app);
        Recorder.await(() -> app.connects.size() == 2);
        standIn.dropLink();
        Recorder.await(() -> app.disconnects.size() == 3);
        assertEquals(Scale.DISCONNECT_UNEXPECTED_DISCONNECTION, (int) app.disconnects.get(2));
    }

    @Test
    public void connectRetriesAttemptsTheScaleTurnsAwayUntilTimeIsUp() throws Exception {
        // The scale turns away one attempt. connect still succeeds, and the refused attempt must
        // not be reported as a disconnect.
        standIn.refusals = 1;
        Scale scale = connect();
        app.nextReading();
        Recorder.idle(200);
        assertEquals(0, app.disconnects.size());
        scale.disconnect();
        Recorder.first(app.disconnects);

        // Every attempt is now refused. idle turns the looper for 9.8 s, then Thread.sleep blocks
        // it for 0.5 s, so the time runs out while the main thread is not turning; the timeout
        // must still arrive once the looper runs again.
        standIn.refusals = Integer.MAX_VALUE;
        scale.connect(app);
        Recorder.idle(9800);
        // The app's main thread is busy as the time runs out.
        Thread.sleep(500);
        Recorder.await(() -> app.connects.size() == 2);
        assertEquals(Scale.CONNECT_TIMEOUT, (int) app.connects.get(1));
        // Exactly one timeout result, with no further connect or disconnect from the refused
        // attempts.
        Recorder.idle(300);
        assertEquals(2, app.connects.size());
        assertEquals(1, app.disconnects.size());
    }

    @Test
    public void connectReportsWhyItCannot() throws Exception {
        // Bluetooth is still off here, so the connect reports not available.
        Scale scale = manager.createScale(new ConnectionInfo.Builder().setBleInfo("00:11:62:AA:BB:01").build());
        scale.connect(app);
        assertEquals(Scale.CONNECT_NOT_AVAILABLE, (int) Recorder.first(app.connects));

        StandInBleScale.switchOnBluetooth(context);
        // No scale device was created at this address in this test, so no scale service is offered
        // and the connect reports not supported.
        manager.createScale(new ConnectionInfo.Builder().setBleInfo("12:34:56:00:00:01").build()).connect(app);
        Recorder.await(() -> app.connects.size() == 2);
        assertEquals(Scale.CONNECT_NOT_SUPPORTED, (int) app.connects.get(1));
    }
}
