/*
 * Maps the requested interface type to the discovery objects that StarDeviceManager starts and
 * stops: BLE, USB, or both in that order.
 */
package com.starmicronics.starmgsio;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

class ScannerFactory {
    @NonNull
    static ArrayList<DeviceDiscovery> createScanners(Context context, StarDeviceManager.InterfaceType type) {
        ArrayList<DeviceDiscovery> discoveries = new ArrayList<>();
        // A null type throws NullPointerException at this switch.
        switch (type) {
            case BluetoothLowEnergy:
                discoveries.add(new BleDeviceScanner(context));
                break;

            case USB:
                discoveries.add(new UsbScanner(context));
                break;

            case All:
                discoveries.add(new BleDeviceScanner(context));
                discoveries.add(new UsbScanner(context));
                break;
        }
        return discoveries;
    }
}
