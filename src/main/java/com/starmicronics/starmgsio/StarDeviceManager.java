package com.starmicronics.starmgsio;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * This class is used as the entry point to discover scale and get a scale object.
 */
public class StarDeviceManager {

    /**
     * The Interface type for Scale Connection
     */
    public enum InterfaceType {
        /** Bluetooth Low Energy interface */
        BluetoothLowEnergy,
        /** USB interface */
        USB,
        /** Both Bluetooth Low Energy and USB interfaces. */
        All,
    }

    private Context context;
    /**
     * One scanner per interface, chosen at construction and assigned nowhere else, so
     * scanForScales and stopScan always act on the same set.
     */
    private ArrayList<DeviceDiscovery> discoveries;

    /**
     * Constructor. Discovers scales over Bluetooth Low Energy and USB.
     *
     * @param context Context
     */
    public StarDeviceManager(Context context) {
        // Defaults to All, which creates both a BLE and a USB scanner.
        this(context, InterfaceType.All);
    }

    /**
     * Construct specifying the connection interfaces.
     *
     * @param context Context
     * @param interfaceType InterfaceType of connection
     */
    public StarDeviceManager(Context context, InterfaceType interfaceType) {
        this.context = context;
        // A null interfaceType throws NullPointerException at the switch in createScanners.
        discoveries = ScannerFactory.createScanners(context, interfaceType);
    }

    /**
     * Obtain the version name.
     *
     * @return A String containing a version number.
     */
    public static String getVersionName() {
        return "1.1.0";
    }

    /**
     * Creates a Scale, based on the connection information detected.
     *
     * @param connectionInfo An object with information to determine how to create a Scale.
     * @return A Scale object
     */
    public Scale createScale(@NonNull ConnectionInfo connectionInfo) {
        return ScaleFactory.create(context, connectionInfo);
    }

    /**
     * Starts scanning for possible scales.
     * A callback will be invoked for each scale detected.
     * Scanning continues until {@link #stopScan()} is called.
     *
     * @param callback object to receive the events.
     */
    public void scanForScales(StarDeviceManagerCallback callback) {
        // Every scanner gets the same callback, so scales from both interfaces arrive at one
        // handler.
        for (DeviceDiscovery discovery : discoveries) {
            discovery.startDiscovery(callback);
        }
    }

    /**
     * Stops scanning for device discovery.
     */
    public void stopScan() {
        // Stops every scanner created at construction.
        for (DeviceDiscovery discovery : discoveries) {
            discovery.stopDiscovery();
        }
    }
}
