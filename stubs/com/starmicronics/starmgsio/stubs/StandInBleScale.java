package com.starmicronics.starmgsio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in Bluetooth LE scale (a device, not rebuilt): the StandInScale beneath Robolectric's
 * Bluetooth shadows. It advertises to the scans started on the adapter's BluetoothLeScanner,
 * offers its GATT service on each new connection or turns it away, prints its frames and its
 * replies to the commands written to its characteristic as one stream, sends that stream on in
 * notifications of a fixed size, and can drop the link.
 * ScaleBluetoothGatt, registered in robolectric.properties, answers descriptor writes as Android does.
 */
public class StandInBleScale extends StandInScale {
    static final UUID SERVICE = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D701");
    static final UUID CHARACTERISTIC = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D703");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final int ATT_PAYLOAD = 20;

    public final BluetoothDevice device;
    /** Bytes a notification carries: 20 under Bluetooth's default MTU, more under a larger one. */
    public volatile int payload = ATT_PAYLOAD;
    /** How many connection attempts the scale still turns away. */
    public volatile int refusals;
    /** Notifications sent so far. */
    public volatile int notifications;
    private volatile BluetoothGatt gatt;

    /** The phone's part: Bluetooth on, Bluetooth LE present, location on and coarse location granted. */
    public static void switchOnBluetooth(Context context) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public StandInBleScale(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::offerService);
    }

    /** One advertisement, heard by every scan running now. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    /** The link breaks without the app asking, as when the scale goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void offerService(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        if (0 < refusals) {
            refusals--;
            // Android reports a failed attempt a moment later, as GATT error 133 on its own thread.
            new Thread(() -> {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                shadow.getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }).start();
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        gatt = newGatt;
        // Android reports the connection later, after connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            shadow.notifyConnection(device.getAddress());
            new Thread(() -> stream(newGatt, characteristic)).start();
        });
    }

    private void stream(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
        ShadowBluetoothGatt shadow = shadowOf(link);
        byte[] lastWritten = shadow.getLatestWrittenBytes();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (shadow.isConnected() && !shadow.isClosed()) {
            byte[] written = shadow.getLatestWrittenBytes();
            if (written != lastWritten) {
                lastWritten = written;
                byte[] reply = receive(written, written.length);
                output.write(reply, 0, reply.length);
            }
            byte[] frame = frame();
            output.write(frame, 0, frame.length);
            byte[] bytes = output.toByteArray();
            int sent = 0;
            for (int size = payload; sent + size <= bytes.length; sent += size) {
                notify(link, characteristic, Arrays.copyOfRange(bytes, sent, sent + size));
            }
            output.reset();
            output.write(bytes, sent, bytes.length - sent);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** As Android's stack does: the value is set, then the callback is called. */
    private void notify(BluetoothGatt link, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(link).getGattCallback().onCharacteristicChanged(link, characteristic, value);
        notifications++;
    }

    /** Android reports a descriptor write later, not from inside writeDescriptor as Robolectric does. */
    @Implements(BluetoothGatt.class)
    public static class ScaleBluetoothGatt extends ShadowBluetoothGatt {
        @Implementation
        protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
            new Handler(Looper.getMainLooper()).post(() -> super.writeDescriptor(descriptor));
            return true;
        }
    }
}
