/*
 * Finds nearby scales over Bluetooth LE and reports each one once per scan. startDiscovery empties
 * the found list, stores the caller's callback and starts an unfiltered low-latency scan. Each
 * scan result is checked, filtered by address prefix and deduplicated by MAC address, then added
 * to the list and posted to the main looper. stopDiscovery clears the callback before it stops the
 * scan, so results that are still queued are dropped. The object lock guards the scanner and
 * callback fields, and a non-null scanner marks a running scan.
 */
package com.starmicronics.starmgsio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

class BleDeviceScanner implements DeviceDiscovery {
    private Handler handler;
    private BluetoothLeScanner scanner;
    private StarDeviceManagerCallback callback;
    /**
     * MAC addresses already reported in the current scan. The list is created on the first start
     * and emptied on each later start.
     */
    private ArrayList<ConnectionInfo> foundDevices;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if(!isValidResult(result)) return;

            BluetoothDevice bluetoothDevice = result.getDevice();
            final String address = bluetoothDevice.getAddress();
            final String name = bluetoothDevice.getName();

            if(!TextUtil.hasScaleAddressPrefix(address)) {
                return;
            }

            // Addresses are compared ignoring case, so one device is reported once however often
            // it advertises and in whatever letter case its address appears.
            for(ConnectionInfo info : BleDeviceScanner.this.foundDevices) {
                if(address.equalsIgnoreCase(info.getMacAddress())) {
                    return;
                }
            }

            ConnectionInfo connectionInfo = new MutableConnectionInfo.MutableConnectionInfoBuilder().withBleInfo(address, name).build();

            BleDeviceScanner.this.foundDevices.add(connectionInfo);
            BleDeviceScanner.this.notifyDiscovered(connectionInfo);
        }
    };

    private Context context;

    BleDeviceScanner(Context context) {
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    private boolean isValidResult(ScanResult result) {
        if(result == null) return false;
        BluetoothDevice device = result.getDevice();
        if(device == null) return false;
        if(device.getAddress() == null) return false;
        // Devices with no advertised name are skipped, just as those with no address are.
        if(device.getName() == null) return false;
        return true;
    }

    private void notifyDiscovered(final ConnectionInfo result) {
        synchronized(this) {
            // With no callback set, the device stays in the list but is not reported.
            if(this.callback == null) return;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A result still queued when stopDiscovery cleared the callback is dropped.
                    StarDeviceManagerCallback callback = BleDeviceScanner.this.callback;
                    if(callback != null) callback.onDiscoverScale(result);
                }
            });
        }
    }

    @Override
    public void startDiscovery(@NotNull final StarDeviceManagerCallback callback) {
        synchronized(this) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // While a scan is running, a second start does nothing and the first callback is kept.
            if(this.scanner != null) return;
            if(!BluetoothSupport.isBluetoothLeAvailable(this.context, bluetoothAdapter)) return;
            if(this.foundDevices == null) {
                this.foundDevices = new ArrayList<ConnectionInfo>();
            }
            else {
                this.foundDevices.clear();
            }

            this.callback = callback;
            ScanSettings setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            this.scanner = bluetoothAdapter.getBluetoothLeScanner();
            // A null filter list scans all devices, because the filtering happens in the scan
            // callback.
            this.scanner.startScan(null, setting, this.scanCallback);
        }
    }

    @Override
    public void stopDiscovery() {
        synchronized(this) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(this.scanner == null) return;
            this.callback = null;
            // The stop call is skipped when Bluetooth LE is unavailable. The scanner is still
            // cleared, so a later start can begin a new scan.
            if(BluetoothSupport.isBluetoothLeAvailable(this.context, bluetoothAdapter)) {
                this.scanner.stopScan(this.scanCallback);
            }
            this.scanner = null;
        }
    }

}
