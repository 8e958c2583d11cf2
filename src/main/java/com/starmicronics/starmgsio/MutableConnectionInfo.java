/*
 * Package-private subclass that adds setters, so the builders can fill in a ConnectionInfo while
 * callers see only its getters. Its nested builder also records a device name.
 */
package com.starmicronics.starmgsio;

class MutableConnectionInfo extends ConnectionInfo {

    void setInterfaceType(InterfaceType interfaceType) {
        this.interfaceType = interfaceType;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The inherited info field is already a MutableConnectionInfo, so these methods can set the
     * device name after the parent setters have chosen the interface.
     */
    static class MutableConnectionInfoBuilder extends ConnectionInfo.Builder {
        MutableConnectionInfoBuilder withBleInfo(String macAddress, String deviceName) {
            super.setBleInfo(macAddress);
            info.setDeviceName(deviceName);
            return this;
        }

        MutableConnectionInfoBuilder withUsbInfo(String identifier, String deviceName) {
            super.setUsbInfo(identifier);
            info.setDeviceName(deviceName);
            return this;
        }

        /**
         * Narrows the return type without a cast, and returns the same instance the builder keeps
         * changing.
         */
        @Override
        public MutableConnectionInfo build() {
            return info;
        }
    }
}
