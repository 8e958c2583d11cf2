package com.starmicronics.starmgsio;

import com.starmicronics.starmgsio.stubs.MainThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Records what an app receives on its main thread, and waits for it. */
class Recorder extends ScaleCallback {
    final List<ConnectionInfo> found = new ArrayList<>();
    final List<Integer> connects = new ArrayList<>();
    final List<Integer> disconnects = new ArrayList<>();
    final List<Integer> settings = new ArrayList<>();
    final List<ScaleData> readings = new ArrayList<>();

    final StarDeviceManagerCallback discovery = new StarDeviceManagerCallback() {
        @Override
        public void onDiscoverScale(ConnectionInfo connectionInfo) {
            found.add(connectionInfo);
        }
    };

    @Override
    public void onConnect(Scale scale, int result) {
        connects.add(result);
    }

    @Override
    public void onDisconnect(Scale scale, int result) {
        disconnects.add(result);
    }

    @Override
    public void onUpdateSetting(Scale scale, ScaleSetting setting, int result) {
        assertTrue(setting == ScaleSetting.ZeroPointAdjustment);
        settings.add(result);
    }

    @Override
    public void onReadScaleData(Scale scale, ScaleData scaleData) {
        readings.add(scaleData);
    }

    static void await(Callable<Boolean> done) throws Exception {
        assertTrue("timed out", MainThread.runUntil(done, 15000));
    }

    /** Waits for the first value to arrive in a list and returns it. */
    static <T> T first(final List<T> list) throws Exception {
        await(() -> !list.isEmpty());
        return list.get(0);
    }

    /** Waits for a reading that arrives after this call and returns it. */
    ScaleData nextReading() throws Exception {
        final int seen = readings.size();
        await(() -> readings.size() > seen);
        return readings.get(readings.size() - 1);
    }

    /** Runs the main looper for a while, for checks that nothing more arrives. */
    static void idle(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        await(() -> end < System.currentTimeMillis());
    }
}
