package com.starmicronics.starmgsio.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in USB scale (a device, not rebuilt): a StandInScale behind a USB serial adapter, attached
 * beneath Android's UsbManager and UsbDeviceConnection as Robolectric provides them. The two
 * shadows below, registered in robolectric.properties, carry bulk transfers to and from it and
 * give the answer of the permission dialog, which is the host's part.
 */
public class StandInUsbScale extends StandInScale {
    public static final int VENDOR_ID = 0x0519;
    public static final int PRODUCT_ID = 0x1004;

    public final UsbDevice device;
    /** The serial line's speed; bytes sent at another speed do not reach the scale. */
    public volatile int baudRate = 1200;
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

    /** A scale at /dev/bus/usb/BBB/DDD, with one interface holding a bulk IN and a bulk OUT endpoint. */
    public StandInUsbScale(int vendorId, int bus, int address, String productName) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        String name = String.format("/dev/bus/usb/%03d/%03d", bus, address);
        device = new UsbDevice.Builder(name, vendorId, PRODUCT_ID, 0, 0, 0, "Stand-in", productName, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs the scale in; the library must still ask for permission to use it. */
    public StandInUsbScale attach(Context context) {
        ScaleUsbManager usbManager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        usbManager.scales.put(device.getDeviceName(), this);
        usbManager.addOrUpdateUsbDevice(device, false);
        return this;
    }

    private synchronized void fromHost(byte[] bytes, int length) {
        byte[] reply = receive(bytes, length);
        toHost.write(reply, 0, reply.length);
        notifyAll();
    }

    /** Like a bulk IN transfer: what the scale has sent, or 0 once the timeout passes. */
    private synchronized int toHost(byte[] buffer, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (toHost.size() == 0 && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] sent = toHost.toByteArray();
        int count = Math.min(length, sent.length);
        System.arraycopy(sent, 0, buffer, 0, count);
        toHost.reset();
        toHost.write(sent, count, sent.length - count);
        return count;
    }

    /** The user answers the permission dialog with OK a moment after the library asks. */
    @Implements(UsbManager.class)
    public static class ScaleUsbManager extends ShadowUsbManager {
        final Map<String, StandInUsbScale> scales = new HashMap<>();

        @Implementation
        protected void requestPermission(final UsbDevice device, PendingIntent pendingIntent) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    grantPermission(device);
                }
            }).start();
        }

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            ScaleUsbDeviceConnection shadow = Shadow.extract(connection);
            shadow.scale = scales.get(device.getDeviceName());
            return connection;
        }
    }

    /**
     * Transfers to the OUT endpoint reach the scale, transfers from the IN endpoint return what it
     * sent; none moves on an unclaimed interface. Vendor request 0x1E sets the serial speed.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ScaleUsbDeviceConnection extends ShadowUsbDeviceConnection {
        StandInUsbScale scale;
        private boolean claimed;
        private int baudRate;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            claimed = super.claimInterface(usbInterface, force);
            return claimed;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            claimed = false;
            return super.releaseInterface(usbInterface);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (request == 0x1E) {
                baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
            }
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (!claimed || scale == null) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return scale.toHost(buffer, length, timeout);
            }
            if (baudRate == scale.baudRate) {
                scale.fromHost(buffer, length);
            }
            return length;
        }
    }
}
