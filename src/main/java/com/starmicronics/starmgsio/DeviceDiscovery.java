/*
 * Starts and stops a device search that reports to a StarDeviceManagerCallback.
 */
package com.starmicronics.starmgsio;

interface DeviceDiscovery {

    void startDiscovery(StarDeviceManagerCallback listener);

    void stopDiscovery();
}
