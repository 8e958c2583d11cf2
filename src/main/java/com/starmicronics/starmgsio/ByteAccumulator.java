package com.starmicronics.starmgsio;

class ByteAccumulator {
    private byte[] buffer = {};

    byte[] getBytes() {
        return buffer;
    }

    /**
     * Copies the set of specified bytes into the retained byte
     * collection. Because arrays in Java are not resizeable, this
     * will make a copy of the current byte buffer and extend it
     * to accommodate the bytes being added.
     *
     * @param bytes the bytes to append
     * @return this accumulator
     */
    ByteAccumulator append(byte[] bytes) {
        byte[] temp = new byte[buffer.length + bytes.length];
        System.arraycopy(buffer, 0, temp, 0, buffer.length);
        System.arraycopy(bytes, 0, temp, buffer.length, bytes.length);
        buffer = temp;
        return this;
    }

    ByteAccumulator prepareSetting(ScaleSetting setting) {
        switch (setting) {
            case ZeroPointAdjustment:
                append(new byte[]{'Z', '\r', '\n'});
                break;
        }

        return this;
    }

    ByteAccumulator prepareHandshake() {
        return append(new byte[]{'R', '\r', '\n'});
    }

    ByteAccumulator prepareReadingRequest() {
        return append(new byte[]{'C', '\r', '\n'});
    }
}
