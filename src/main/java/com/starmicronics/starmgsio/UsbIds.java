/*
 * Vendor and product IDs UsbScanner requires before reporting a USB device.
 */
package com.starmicronics.starmgsio;

class UsbIds {
    static int vendorId = 0x519;

    static int[] productIds = new int[] { 0x1004, 0x1005, 0x1006 };
}
