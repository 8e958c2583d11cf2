/*
 * Builds the Scale for a ConnectionInfo. BLE gets a BleScale keyed by the identifier, which
 * setBleInfo makes the MAC address. USB wraps a UsbSerialConnection in a ScaleConnection.
 */
package com.starmicronics.starmgsio;

import android.content.Context;

import androidx.annotation.NonNull;

class ScaleFactory {
    static Scale create(
            Context context,
            @NonNull ConnectionInfo connectionInfo) {
        Scale scale = null;
        switch (connectionInfo.getInterfaceType()) {
            case BLE:
                scale = new BleScale(connectionInfo.getIdentifier(), context);
                break;

            case USB:
                DeviceConnection device = new UsbSerialConnection(context, connectionInfo);
                scale = new ScaleConnection(device);
                break;
        }

        // For INVALID, the type a ConnectionInfo has by default, the result is null.
        return scale;
    }
}
