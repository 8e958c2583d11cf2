package com.starmicronics.starmgsio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * The host's part, not the library's: Android keeps its main thread turning, Robolectric runs it
 * only when asked. The app's code waits here for its callbacks while the main looper runs.
 */
public class MainThread {
    /** Runs the main looper until done says true; false if that takes longer than timeoutMillis. */
    public static boolean runUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.call()) {
            if (end < System.currentTimeMillis()) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }
}
