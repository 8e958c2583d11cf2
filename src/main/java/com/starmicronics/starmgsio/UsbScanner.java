/*
 * Discovers attached USB scales by polling UsbManager on a background thread every 500 ms and
 * reporting each new match to the callback on the main thread. startDiscovery starts a thread only
 * when none is running, and it clears the found list so a new session reports devices again.
 * stopDiscovery asks the thread to stop and cancels any permission wait in progress. Within a
 * session each device key is reported once, even though every poll rescans all attached devices.
 */
package com.starmicronics.starmgsio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

class UsbScanner implements DeviceDiscovery {

    private Context context;
    private ArrayList<ConnectionInfo> foundDevices = new ArrayList<>();
    private StoppableThread scanThread = null;
    private UsbPermissionRequester permissionRequester = null;

    UsbScanner(Context context) {
        this.context = context;
    }

    @Override
    public void startDiscovery(StarDeviceManagerCallback callback) {
        // Calling this again while a scan is alive does nothing, so a second callback passed at
        // that point is ignored.
        if ((scanThread == null) || (!scanThread.isAlive())) {
            foundDevices.clear();
            scanThread = new UsbScanThread(callback, new Handler(Looper.getMainLooper()));
            scanThread.start();
        }
    }

    @Override
    public void stopDiscovery() {
        if (scanThread != null) {
            scanThread.requestStop();
            // Clearing the reference lets startDiscovery create a new thread right away, even
            // while the old one finishes its current pass.
            scanThread = null;
            // Cancelling ends a requestPermission wait that would otherwise hold the scan thread
            // for up to five seconds.
            if (permissionRequester != null) {
                permissionRequester.cancel();
            }
        }
    }

    private class UsbScanThread extends StoppableThread {
        private StarDeviceManagerCallback callback;
        private Handler handler;

        UsbScanThread(StarDeviceManagerCallback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
            stopRequested = false;
        }

        private void scanDevices(StarDeviceManagerCallback callback) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            if (usbManager == null) {
                return;
            }

            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // A device needs at least one interface, the expected vendor ID and one of the
                // listed product IDs; any mismatch moves on to the next device.
                if (device.getInterfaceCount() == 0) {
                    continue;
                }
                if (device.getVendorId() != UsbIds.vendorId) {
                    continue;
                }
                boolean found = false;
                for (int productId : UsbIds.productIds) {
                    if (productId == device.getProductId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }

                // On Android 10 and later, a device is only reported once USB permission is granted.
                permissionRequester = new UsbPermissionRequester(context);
                // requestPermission blocks this thread for up to its five-second default, which
                // also delays the remaining devices in this pass; a refused device is retried on
                // the next poll.
                if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    if (!permissionRequester.requestPermission(device)) {
                        continue;
                    }
                }

                String deviceKey = UsbSerialConnection.toDeviceKey(device.getDeviceName());
                String deviceName = device.getProductName();

                // A device without a key for deduplication or a name for display is skipped here
                // and checked again on the next poll.
                if ((deviceKey == null) || (deviceName == null)) {
                    continue;
                }

                boolean isDuplicated = false;
                for (ConnectionInfo connectionInfo : foundDevices) {
                    // A compareTo result of 0 means equal strings, so a key already found in this
                    // session is not reported again.
                    if (deviceKey.compareTo(connectionInfo.getIdentifier()) == 0) {
                        isDuplicated = true;
                        break;
                    }
                }
                if (isDuplicated) {
                    continue;
                }

                ConnectionInfo connectionInfo = new MutableConnectionInfo.MutableConnectionInfoBuilder().withUsbInfo(deviceKey, deviceName).build();

                // Added before posting, so the next poll sees the device as duplicated even if the
                // callback has not run yet.
                foundDevices.add(connectionInfo);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDiscoverScale(connectionInfo);
                    }
                });
            }
        }

        @Override
        public void run() {
            // Polls until stop is requested; an interrupt during the 500 ms sleep also ends the
            // loop.
            while (!stopRequested) {
                scanDevices(callback);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
