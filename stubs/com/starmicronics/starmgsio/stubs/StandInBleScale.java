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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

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
 * offers its GATT service on each new connection, streams its frames as notifications of at most
 * 20 bytes, answers the commands written to its characteristic, and can drop the link.
 * ScaleBluetoothGatt, registered in robolectric.properties, answers descriptor writes as Android does.
 */
public class StandInBleScale extends StandInScale {
    static final UUID SERVICE = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D701");
    static final UUID CHARACTERISTIC = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D703");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final int ATT_PAYLOAD = 20;

    public final BluetoothDevice device;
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
        while (shadow.isConnected() && !shadow.isClosed()) {
            byte[] written = shadow.getLatestWrittenBytes();
            if (written != lastWritten) {
                lastWritten = written;
                notify(link, characteristic, receive(written, written.length));
            }
            byte[] frame = frame();
            for (int i = 0; i < frame.length; i += ATT_PAYLOAD) {
                notify(link, characteristic, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + ATT_PAYLOAD)));
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** As Android's stack does: the value is set, then the callback is called. */
    private static void notify(BluetoothGatt link, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value.length > 0) {
            characteristic.setValue(value);
            shadowOf(link).getGattCallback().onCharacteristicChanged(link, characteristic, value);
        }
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
