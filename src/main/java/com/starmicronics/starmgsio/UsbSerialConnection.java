/*
 * Opens a USB serial scale on a worker thread and moves bytes to and from it with bulk transfers.
 * UsbOpenThread finds the device by vendor id, product id and bus key and asks the user for
 * permission. It then picks the IN and OUT endpoints of interface 0, opens and claims the device,
 * and sends two control transfers, the second carrying the baud rate. UsbCloseThread undoes the
 * claim and the open. The object lock guards the connection fields, so read and write never run
 * while an open or close thread is changing them, and both return -1 until an open has succeeded.
 */
package com.starmicronics.starmgsio;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

class UsbSerialConnection implements DeviceConnection {
    class UsbOpenThread extends Thread {
        UsbSerialConnection owner;
        DeviceConnection.ConnectionListener callback;
        UsbOpenThread(DeviceConnection.ConnectionListener listener) {
            this.owner = UsbSerialConnection.this;
            this.callback = listener;
        }
        public void run() {
            synchronized(this.owner) {
                // A device kept from an earlier successful open means this object is already open.
                // Each failure below clears device again so that open can be retried.
                if(this.owner.device != null) {
                    this.callback.onResult(this.owner, ConnectionResult.RESULT_ALREADY_OPENED);
                    return;
                }

                this.owner.device = this.owner.findDevice(this.owner.connectionInfo.getIdentifier());

                UsbManager usbManager = (UsbManager)this.owner.context.getSystemService(Context.USB_SERVICE);
                if(this.owner.device == null) {
                    this.callback.onResult(this.owner, ConnectionResult.RESULT_NOT_FIND_DEVICE);
                    return;
                }
                // Only stored so that close can cancel it while this thread is still
                // waiting for the user's answer.
                this.owner.permissionRequester = new UsbPermissionRequester(this.owner.context, 10000);
                // Blocks this thread, still holding the lock, until the request returns. A result
                // of false is treated as permission not granted.
                if(!this.owner.permissionRequester.requestPermission(this.owner.device)) {
                    this.owner.permissionRequester = null;
                    this.owner.device = null;
                    this.callback.onResult(this.owner, ConnectionResult.RESULT_NOT_GRANTED_PERMISSION);
                    return;
                }
                this.owner.permissionRequester = null;
                // Only the first interface is used.
                this.owner.usbInterface = this.owner.device.getInterface(0);
                if(this.owner.usbInterface == null || usbManager == null) {
                    this.owner.device = null;
                    this.callback.onResult(this.owner, ConnectionResult.RESULT_UNKNOWN_ERROR);
                    return;
                }

                // If an interface has several endpoints in one direction, the last one listed is
                // kept.
                for(int i = 0, n = this.owner.usbInterface.getEndpointCount(); i < n; ++i) {
                    UsbEndpoint usbEndpoint = this.owner.usbInterface.getEndpoint(i);
                    switch(usbEndpoint.getDirection()) {
                    case UsbConstants.USB_DIR_IN:  // UsbEndpoint IN
                        this.owner.inEndpoint = usbEndpoint;
                        break;
                    case UsbConstants.USB_DIR_OUT: // UsbEndpoint OUT
                        this.owner.outEndpoint = usbEndpoint;
                        break;
                    }
                }
                this.owner.deviceConnection = usbManager.openDevice(this.owner.device);
                if(this.owner.deviceConnection == null) {
                    this.owner.device = null;
                    this.callback.onResult(this.owner, ConnectionResult.RESULT_FAILED);
                    return;
                }
                // Setting force to true lets the claim detach a kernel driver bound to the
                // interface.
                this.owner.deviceConnection.claimInterface(this.owner.usbInterface, true);
                this.owner.deviceConnection.controlTransfer(0x41, 0x00, 1, 0, null, 0, 1000);

                {
                    // Baud rate is sent as a little-endian 32-bit value
                    int baudRate = this.owner.connectionInfo.getBaudRate();
                    // Example: 9600 is 0x00002580, sent as the bytes 0x80, 0x25, 0x00, 0x00.
                    byte[] baud = new byte[4];
                    baud[0] = (byte)(baudRate >> 0);
                    baud[1] = (byte)(baudRate >> 8);
                    baud[2] = (byte)(baudRate >> 16);
                    baud[3] = (byte)(baudRate >> 24);
                    this.owner.deviceConnection.controlTransfer(0x41, 0x1E, 0, 0, baud, 4, 1000);
                }

                this.callback.onResult(this.owner, ConnectionResult.RESULT_SUCCESS);
            }
        }
    }

    class UsbCloseThread extends Thread {
        UsbSerialConnection owner;
        DeviceConnection.ConnectionListener callback;
        UsbCloseThread(DeviceConnection.ConnectionListener listener) {
            this.owner = UsbSerialConnection.this;
            this.callback = listener;
        }
        public void run() {
            synchronized(this.owner) {
                // The release and close happen only if open got as far as opening the device. The
                // fields are cleared and RESULT_SUCCESS is reported either way, with a null
                // connection.
                if(this.owner.deviceConnection != null) {
                    this.owner.deviceConnection.controlTransfer(0x41, 0x00, 0 , 0, null, 0, 100);
                    this.owner.deviceConnection.releaseInterface(this.owner.usbInterface);
                    this.owner.deviceConnection.close();
                }
                this.owner.device = null;
                this.owner.usbInterface = null;
                this.owner.deviceConnection = null;

                this.callback.onResult(null, ConnectionResult.RESULT_SUCCESS);
            }
        }
    }

    private static final String USB_BUS_ROOT_PATH = "/dev/bus/usb/";
    static String toDeviceKey(String deviceName) {
        // Turns a device name such as /dev/bus/usb/001/002 into 1-2 by dropping leading zeros from
        // the bus and device numbers. Names outside that root give null.
        if(!deviceName.startsWith(USB_BUS_ROOT_PATH)) return null;

        String[] words = deviceName.substring(USB_BUS_ROOT_PATH.length()).split("/");
        // The name must have at least two segments after the root.
        String bus = words[0];
        String device = words[1];

        bus = bus.replaceFirst("^0+", "");
        device = device.replaceFirst("^0+", "");
        return bus + '-' + device;
    }

    private Thread openThread;
    private Thread closeThread;
    private UsbInterface usbInterface;
    private UsbDevice device;
    private Context context;
    private ConnectionInfo connectionInfo;
    private UsbDeviceConnection deviceConnection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Set only while the open thread waits for permission, so that close can cancel the request.
     */
    private UsbPermissionRequester permissionRequester = null;

    UsbSerialConnection(Context context, ConnectionInfo connectionInfo) {
        this.context = context;
        this.connectionInfo = connectionInfo;
    }

    private UsbDevice findDevice(String key) {
        UsbManager usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
        if(usbManager == null) return null;

        for(UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // Only devices with the vendor id and one of the product ids in UsbIds are considered.
            if(usbDevice.getVendorId() != UsbIds.vendorId) continue;

            boolean match = false;
            for(int productId : UsbIds.productIds) {
                if(productId == usbDevice.getProductId()) {
                    match = true;
                    break;
                }
            }
            if(!match) continue;

            // An empty key picks the first matching device. Otherwise the key must equal the
            // bus-device key from toDeviceKey.
            if(key.compareTo("") == 0) {
                return usbDevice;
            }

            String foundDeviceKey = toDeviceKey(usbDevice.getDeviceName());
            if(foundDeviceKey == null) {
                continue;
            }

            if(key.compareTo(foundDeviceKey) == 0) {
                return usbDevice;
            }
        }

        return null;
    }

    @Override
    public void open(ConnectionListener listener) {
        // A call made while an earlier open thread is still running is ignored, and its listener
        // is never called.
        if(this.openThread == null || !this.openThread.isAlive()) {
            this.openThread = new UsbOpenThread(listener);
            this.openThread.start();
        }
    }

    @Override
    public boolean isOpen() {
        synchronized(this) {
            return(this.deviceConnection != null);
        }
    }

    @Override
    public void close(ConnectionListener listener) {
        // This runs outside the object lock, which the open thread holds while it waits for
        // permission. The wait can therefore be cancelled before the close thread takes the lock.
        if(this.permissionRequester != null) {
            this.permissionRequester.cancel();
            this.permissionRequester = null;
        }
        // As with open, a call made while a close thread is running is ignored.
        if(this.closeThread == null || !this.closeThread.isAlive()) {
            this.closeThread = new UsbCloseThread(listener);
            this.closeThread.start();
        }
    }

    @Override
    public int write(byte[] buffer, int offset, int length, int timeout) {
        synchronized(this) {
            if(this.deviceConnection == null) return -1;

            // The bytes are copied so each chunk can start at index 0 of data, which is where
            // bulkTransfer reads from.
            byte[] data = new byte[length];
            System.arraycopy(buffer, offset, data, 0, length);

            int sentOffset = 0;
            int remaining = data.length;
            while (0 < remaining) {
                int chunk = remaining;
                // Each bulk transfer sends at most 32 KiB.
                if ((32 * 1024) < remaining) {
                    chunk = 32 * 1024;
                }
                int size = this.deviceConnection.bulkTransfer(this.outEndpoint, data, chunk, timeout);
                // A zero-byte transfer ends the loop and returns the count sent so far. A negative
                // result is returned as it is, dropping that count.
                if (size == 0) break;
                if (size < 0) return size;
                remaining -= size;
                sentOffset += size;
                // Moves the unsent tail to the front of data. Example: for 40000 bytes, 32768 are
                // sent first, then the remaining 7232 are copied down and sent next.
                System.arraycopy(buffer, offset + sentOffset, data, 0, remaining);
            }
            return sentOffset;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeout) {
        synchronized(this) {
            if(this.deviceConnection == null) return -1;

            // With offset 0 the transfer fills buffer directly. Otherwise it reads into a
            // temporary array and copies only the received bytes to offset.
            if(offset == 0) {
                return this.deviceConnection.bulkTransfer(this.inEndpoint, buffer, length, timeout);
            }
            else {
                byte[] data = new byte[length];
                int size = this.deviceConnection.bulkTransfer(this.inEndpoint, data, data.length, timeout);
                if (size > 0) {
                    System.arraycopy(data, 0, buffer, offset, size);
                }
                return size;
            }
        }
    }
}
