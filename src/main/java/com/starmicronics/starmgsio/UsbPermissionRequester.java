/*
 * Obtains Android USB permission for a device. It asks UsbManager, then blocks the calling thread,
 * polling every 100 ms, until permission is granted, cancel() is called from another thread, or
 * the timeout passes. A static timestamp shared by all instances spaces system requests at least
 * three seconds apart. Because it sleeps, it belongs on a background thread.
 */
package com.starmicronics.starmgsio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

class UsbPermissionRequester {

    private Context context;
    private long timeoutMillis;
    private volatile boolean cancelled = false;

    private static final HashMap<String, BroadcastReceiver> pendingRequests = new HashMap<>();
    private static long lastRequestTime = 0;

    /**
     * The default timeout is 5000 ms. The other constructor clamps a negative timeout to 0, which
     * ends the wait after the first 100 ms poll.
     */
    UsbPermissionRequester(Context context) {
        this(context, 5 * 1000); // 5 seconds
    }

    UsbPermissionRequester(Context context, int timeoutMillis) {
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        if (this.timeoutMillis < 0) {
            this.timeoutMillis = 0;
        }
    }

    boolean requestPermission(UsbDevice device) {

        // Reset so that a cancel left over from an earlier call does not end this wait at once.
        cancelled = false;

        // pendingResult stays true unless a request is actually sent. When the request is
        // throttled, the wait loop is skipped and the current permission is returned straight
        // away.
        boolean pendingResult = true;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }

        if ((device != null) && (!usbManager.hasPermission(device))) {
            synchronized (pendingRequests) {
                final String intentActionUsbPermission = "com.starmicronics.starmgsio.USB_PERMISSION";

                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(intentActionUsbPermission), 0);
                IntentFilter filter = new IntentFilter(intentActionUsbPermission);

                if (pendingRequests.get(device.getDeviceName()) == null) {
                    // Example: if the last request was 1000 ms ago, nothing is requested and the
                    // method returns the current permission state without waiting.
                    if (3000 < System.currentTimeMillis() - lastRequestTime) {
                        lastRequestTime = System.currentTimeMillis();
                        pendingResult = false;
                        usbManager.requestPermission(device, permissionIntent);
                    }
                }
                else {
                    if (3000 < System.currentTimeMillis() - lastRequestTime) {
                        lastRequestTime = 0;
                        for (BroadcastReceiver broadcastReceiver : pendingRequests.values()) {
                            context.unregisterReceiver(broadcastReceiver);
                        }
                        pendingRequests.clear();
                    }
                }
            }

            long beginTimeMillis = System.currentTimeMillis();
            while (!usbManager.hasPermission(device) && !pendingResult) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // do nothing
                }

                if (cancelled || usbManager.hasPermission(device) || timeoutMillis < System.currentTimeMillis() - beginTimeMillis) {
                    // Clearing the timestamp on a grant lets the next device be asked at once
                    // instead of three seconds later.
                    if (usbManager.hasPermission(device)) {
                        lastRequestTime = 0;
                    }
                    synchronized (pendingRequests) {
                        pendingRequests.remove(device.getDeviceName());
                    }
                    break;
                }
            }
        }

        return usbManager.hasPermission(device);
    }

    void cancel() {
        cancelled = true;
    }
}
