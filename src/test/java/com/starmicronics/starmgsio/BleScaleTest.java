package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleScaleTest {

    @Test
    public void connectWithBluetoothOffReportsNotAvailable() throws Exception {
        final List<Integer> results = new ArrayList<>();
        Scale scale = new StarDeviceManager(RuntimeEnvironment.getApplication())
                .createScale(new ConnectionInfo.Builder().setBleInfo("00:11:62:00:00:01").build());
        scale.connect(new ScaleCallback() {
            @Override
            public void onConnect(Scale scale, int result) {
                results.add(result);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Integer.valueOf(Scale.CONNECT_NOT_AVAILABLE), results.get(0));
    }
}
