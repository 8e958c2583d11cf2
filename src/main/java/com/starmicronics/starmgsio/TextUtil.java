package com.starmicronics.starmgsio;

class TextUtil {

    /**
     * Tests whether the given address, upper-cased, starts with the
     * scales' address prefix.
     *
     * @param address the address to be tested
     * @return true if the upper-cased address starts with the prefix, false otherwise
     */
    static boolean hasScaleAddressPrefix(String address) {
        return address.toUpperCase().startsWith("00:11:62");
    }
}
