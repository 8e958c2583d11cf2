/*
 * Byte-array helpers that test for a byte pattern at an offset and build new joined arrays.
 */
package com.starmicronics.starmgsio;

class ByteUtils {
    static boolean matchesAt(byte[] data, int offset, byte[] bytes) {
        // Null arrays and negative offsets give false rather than an exception.
        if(data == null || bytes == null) return false;
        if(offset < 0) return false;
        // Example: with 5 bytes of data, offset 3 and a 3-byte pattern, 2 < 3 gives false without
        // reading past the end.
        if(data.length - offset < bytes.length) return false;
        for(int i = 0; i < bytes.length; ++i) {
            if(data[offset + i] != bytes[i]) return false;
        }
        return true;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] res = new byte[a.length + b.length];
        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    static byte[] appendByte(final byte[] bytes, final byte b) {
        return concat(bytes, new byte[] {b});
    }
}
