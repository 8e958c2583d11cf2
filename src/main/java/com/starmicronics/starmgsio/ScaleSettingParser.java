/*
 * Turns a scale's reply bytes into per-setting result flags. parse walks the buffer, and at each
 * position parseSetting tries to match a known reply: 'A00' CRLF or 0x06 gives a true flag, and
 * 'E01' CRLF or 0x15 gives a false flag. A match is recorded and its bytes are skipped. Bytes that
 * match nothing are kept in received order for getUnparsedBytes, and getFlag returns null until a
 * matching reply has been seen.
 */
package com.starmicronics.starmgsio;

import java.util.HashMap;
import java.util.Map;

class ScaleSettingParser {

    /**
     * Holds the raw window last examined, stored even when no pattern matched; settingFlags holds
     * only matched outcomes, so a missing key there means no reply yet.
     */
    private Map<ScaleSetting, byte[]> settingBytes = new HashMap<>();
    private Map<ScaleSetting, Boolean> settingFlags = new HashMap<>();
    private byte[] unparsedBytes = new byte[0];

    private void putFlag(ScaleSetting scaleSetting, Boolean flag) {
        if (flag != null) {
            settingFlags.put(scaleSetting, flag);
        }
    }

    private void putBytes(ScaleSetting scaleSetting, byte[] bytes) {
        if (bytes != null) {
            settingBytes.put(scaleSetting, bytes);
        }
    }

    /**
     * Returns how many bytes matched at offset, or 0 when none did or the arguments are unusable.
     * The window is five bytes and shrinks to one near the end so the copy never runs past the
     * array, which means only the single-byte codes can match in the last four positions.
     */
    private int parseSetting(byte[] receivedBytes, int offset) {
        if ((receivedBytes == null) || (offset < 0) || (receivedBytes.length < offset) || (receivedBytes.length < 1)) {
            return 0;
        }
        // 'A','0','0', CR, LF
        int requiredLength = 5;
        if (receivedBytes.length - offset < requiredLength) {
            requiredLength = 1;
        }
        byte[] bytes = new byte[requiredLength];
        System.arraycopy(receivedBytes, offset, bytes, 0, bytes.length);

        Boolean flag = null;
        int parsedLength = 0;

        byte[] checkBytes = new byte[]{'A', '0', '0', '\r', '\n'};
        // 'A','0','0', CR, LF
        if (ByteUtils.matchesAt(bytes, 0, checkBytes)) {
            flag = true;
            parsedLength = checkBytes.length;
        }
        else {
            // 0x06
            checkBytes = new byte[]{0x06};
            if (ByteUtils.matchesAt(bytes, 0, checkBytes)) {
                flag = true;
                parsedLength = checkBytes.length;
            }
            else {
                // 'E','0','1', CR, LF
                checkBytes = new byte[]{'E','0','1','\r','\n'};
                if (ByteUtils.matchesAt(bytes, 0, checkBytes)) {
                    flag = false;
                    parsedLength = checkBytes.length;
                }
                else {
                    // 0x15
                    checkBytes = new byte[]{0x15};
                    if (ByteUtils.matchesAt(bytes, 0, checkBytes)) {
                        flag = false;
                        parsedLength = checkBytes.length;
                    }
                }
            }
        }

        // Whichever setting parse was trying, the result is recorded under ZeroPointAdjustment;
        // putFlag ignores a null flag, so a non-match leaves the key absent.
        putFlag(ScaleSetting.ZeroPointAdjustment, flag);
        putBytes(ScaleSetting.ZeroPointAdjustment, bytes);

        return parsedLength;
    }

    byte[] getUnparsedBytes() {
        return unparsedBytes;
    }

    Boolean getFlag(ScaleSetting scaleSetting) {
        if (!settingFlags.containsKey(scaleSetting)) return null;
        return settingFlags.get(scaleSetting);
    }

    void parse(byte[] receivedBytes) {
        for (int i = 0; i < receivedBytes.length; i++) {
            boolean isParsed = false;

            for (ScaleSetting setting : ScaleSetting.values()) {
                // Settings that already have a flag are skipped; once every setting has one, no
                // more matching happens and all remaining bytes go to unparsedBytes.
                if (getFlag(setting) != null) {
                    continue;
                }
                int parsedLength = parseSetting(receivedBytes, i);

                // For 'A','0','0',CR,LF at i=0, parsedLength is 5 and i becomes 4, so the next
                // pass starts at 5.
                if (parsedLength > 0) {
                    // the loop increment moves past the last parsed byte
                    i += parsedLength - 1;
                    isParsed = true;
                    break;
                }
            }

            if (isParsed) {
                continue;
            }

            // Reached only when nothing matched at i.
            unparsedBytes = ByteUtils.appendByte(unparsedBytes, receivedBytes[i]);
        }
    }
}
