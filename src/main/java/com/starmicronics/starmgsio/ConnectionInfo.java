/*
 * Describes how to reach one scale: the interface type, an identifier, a MAC address, a device
 * name and a baud rate. Instances are created only through Builder or MutableConnectionInfo, since
 * the constructor is protected. ScaleFactory reads the interface type to choose the connection
 * kind.
 */
package com.starmicronics.starmgsio;

/**
 * Interface-specific information for connecting to a scale.
 */
public class ConnectionInfo {

    public enum InterfaceType {
        BLE,
        USB,
        INVALID
    }

    public static final String ANY_DEVICE_IDENTIFIER = "";

    protected InterfaceType interfaceType = InterfaceType.INVALID;
    protected String identifier;
    protected String macAddress = "";
    protected String deviceName = "";
    protected int baudRate;

    /**
     * Defaults are the INVALID type, ANY_DEVICE_IDENTIFIER and 1200 baud, so an info object built
     * without setBleInfo or setUsbInfo makes ScaleFactory return null.
     */
    protected ConnectionInfo() {
        identifier = ANY_DEVICE_IDENTIFIER;
        baudRate = 1200;
    }

    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public static class Builder {
        protected MutableConnectionInfo info = new MutableConnectionInfo();

        /**
         * The MAC address also becomes the identifier, and ScaleFactory passes that identifier to
         * BleScale.
         */
        public Builder setBleInfo(String macAddress) {
            info.setInterfaceType(InterfaceType.BLE);
            info.setMacAddress(macAddress);
            info.setIdentifier(macAddress);
            return this;
        }

        public Builder setUsbInfo(String identifier) {
            info.setInterfaceType(InterfaceType.USB);
            info.setIdentifier(identifier);
            return this;
        }

        public Builder setBaudRate(int baudRate) {
            info.setBaudRate(baudRate);
            return this;
        }

        /**
         * The builder returns its own instance, not a copy, so setter calls after build still
         * change the object already returned.
         */
        public ConnectionInfo build() {
            return info;
        }
    }
}
