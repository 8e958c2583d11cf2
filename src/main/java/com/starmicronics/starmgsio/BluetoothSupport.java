/*
 * Decides whether Bluetooth LE can be used by running a chain of checks, each returning false on
 * the first failure: a non-null adapter that is on and enabled, a non-null context, the BLE system
 * feature, a location mode other than off, and on API 23 and later the coarse location permission.
 */
package com.starmicronics.starmgsio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

class BluetoothSupport {
    static boolean isBluetoothLeAvailable(Context context, BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) {
            return false;
        }

        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }

        // Bluetooth must be enabled on the device.
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }

        if (context == null) {
            return false;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        int locationModeValue = 0;

        try {
            locationModeValue = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        }
        catch (Settings.SettingNotFoundException e) {
            // treated as location mode off
        }

        if (locationModeValue == Settings.Secure.LOCATION_MODE_OFF) {
            return false;
        }

        // checkSelfPermission exists only from API 23, so older versions skip the runtime
        // permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }
}
