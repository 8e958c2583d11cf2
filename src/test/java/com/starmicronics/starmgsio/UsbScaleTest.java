/*
 * Exercises the library's USB path against a StandInUsbScale that is attached as 1-2 for each
 * test. It covers scanning, reading frames, zero-point adjustment results and connecting from a
 * hand-built ConnectionInfo at a given baud rate. Each test gets one manager limited to USB and
 * one Recorder. connect(info) fails the test unless the first connect result is success.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.starmicronics.starmgsio.stubs.StandInUsbScale;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbScaleTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Attached while the test instance is built, so the scale is present before any test body
     * runs.
     */
    private final StandInUsbScale standIn = new StandInUsbScale(UsbIds.vendorId, 1, 2, "Scale One").attach(context);
    private final StarDeviceManager manager = new StarDeviceManager(context, StarDeviceManager.InterfaceType.USB);
    private final Recorder app = new Recorder();

    private Scale connect(ConnectionInfo info) throws Exception {
        Scale scale = manager.createScale(info);
        scale.connect(app);
        assertEquals(Scale.CONNECT_SUCCESS, (int) Recorder.first(app.connects));
        return scale;
    }

    @Test
    public void scanReportsEachAttachedScaleOnceUntilStopped() throws Exception {
        // A second device with another vendor id is attached too, but it must not be reported.
        new StandInUsbScale(0x1234, 1, 3, "Other Device").attach(context);
        manager.scanForScales(app.discovery);

        ConnectionInfo info = Recorder.first(app.found);
        assertEquals(ConnectionInfo.InterfaceType.USB, info.getInterfaceType());
        // The identifier joins the two numbers given to attach: 1 and 2 give "1-2".
        assertEquals("1-2", info.getIdentifier());
        assertEquals("Scale One", info.getDeviceName());
        // Idling 1.2 s gives the scan time to report the same scale again, which must not happen.
        Recorder.idle(1200);
        assertEquals(1, app.found.size());

        // After stopScan, a scale attached later must stay unreported.
        manager.stopScan();
        new StandInUsbScale(UsbIds.vendorId, 2, 10, "Scale Two").attach(context);
        Recorder.idle(1200);
        assertEquals(1, app.found.size());
    }

    @Test
    public void scannedScaleConnectsReadsAndDisconnects() throws Exception {
        standIn.load = new BigDecimal("12.345");
        manager.scanForScales(app.discovery);
        Scale scale = connect(Recorder.first(app.found));
        manager.stopScan();

        ScaleData data = app.nextReading();
        assertEquals(12.345, data.getWeight(), 0);
        assertEquals(3, data.getNumberOfDecimalPlaces());
        assertEquals(ScaleData.Unit.G, data.getUnit());
        assertEquals(ScaleData.Status.STABLE, data.getStatus());
        assertEquals(ScaleData.DataType.NET, data.getDataType());
        assertEquals(ScaleData.ComparatorResult.OK, data.getComparatorResult());
        // The raw frame is kept as sent: blank status and comparator characters and a space, the
        // data type padded to six, the weight right-aligned in twelve, then the unit, a space and
        // CR LF.
        assertEquals("   N     " + "     +12.345" + " g \r\n", data.getRawString());

        standIn.load = new BigDecimal("-1.5");
        standIn.stable = false;
        // The wait is by value because readings at the old load may still be queued; the reading
        // after the match must then be unstable.
        Recorder.await(() -> app.readings.get(app.readings.size() - 1).getWeight() == -1.5);
        assertEquals(ScaleData.Status.UNSTABLE, app.nextReading().getStatus());

        scale.disconnect();
        assertEquals(Scale.DISCONNECT_SUCCESS, (int) Recorder.first(app.disconnects));
    }

    @Test
    public void zeroPointAdjustmentZeroesReadingsOrReportsWhyNot() throws Exception {
        standIn.load = new BigDecimal("2.50");
        // An empty USB identifier still reaches the attached scale, since this connect succeeds.
        Scale scale = connect(new ConnectionInfo.Builder().setUsbInfo("").build());
        // Connecting the same Scale again while it is connected reports CONNECT_NOW_CONNECTING
        // through the same callback.
        scale.connect(app);
        Recorder.await(() -> app.connects.size() == 2);
        assertEquals(Scale.CONNECT_NOW_CONNECTING, (int) app.connects.get(1));

        // The second request comes while the first is still pending. Its ALREADY_EXECUTING result
        // is delivered before the first request's success.
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        Recorder.await(() -> app.settings.size() == 2);
        assertEquals(Scale.UPDATE_SETTING_ALREADY_EXECUTING, (int) app.settings.get(0));
        assertEquals(Scale.UPDATE_SETTING_SUCCESS, (int) app.settings.get(1));
        Recorder.await(() -> app.nextReading().getWeight() == 0);

        standIn.stable = false;
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        Recorder.await(() -> app.settings.size() == 3);
        assertEquals(Scale.UPDATE_SETTING_REQUEST_REJECTED, (int) app.settings.get(2));

        scale.disconnect();
        Recorder.first(app.disconnects);
        // After a disconnect the request is answered with not connected.
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        Recorder.await(() -> app.settings.size() == 4);
        assertEquals(Scale.UPDATE_SETTING_NOT_CONNECTED, (int) app.settings.get(3));
    }

    @Test
    public void scaleDescribedByHandConnectsOnlyAtItsIdentifierAndBaudRate() throws Exception {
        // The scale now answers only at 9600 baud. A ConnectionInfo without setBaudRate uses
        // another rate, so that connect times out.
        standIn.baudRate = 9600;
        Recorder atDefaultRate = new Recorder();
        manager.createScale(new ConnectionInfo.Builder().setUsbInfo("1-2").build()).connect(atDefaultRate);
        assertEquals(Scale.CONNECT_TIMEOUT, (int) Recorder.first(atDefaultRate.connects));

        connect(new ConnectionInfo.Builder().setUsbInfo("1-2").setBaudRate(9600).build());

        Recorder notAttached = new Recorder();
        // The right rate at an identifier where no scale is attached also ends in a timeout.
        manager.createScale(new ConnectionInfo.Builder().setUsbInfo("1-3").setBaudRate(9600).build()).connect(notAttached);
        assertEquals(Scale.CONNECT_TIMEOUT, (int) Recorder.first(notAttached.connects));
    }
}
