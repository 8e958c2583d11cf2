package com.starmicronics.starmgsio.stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the weighing scale itself (a device, not rebuilt): it holds what lies on it and
 * answers the commands the library sends with the replies and 26-byte frames the library parses.
 * StandInUsbScale and StandInBleScale carry it over their links. Its caller sets its state.
 */
public class StandInScale {
    static final byte[] ACCEPT = "A00\r\n".getBytes(StandardCharsets.US_ASCII);
    static final byte[] REJECT = "E01\r\n".getBytes(StandardCharsets.US_ASCII);

    /** What lies on the scale; its scale gives the decimal places shown. */
    public volatile BigDecimal load = new BigDecimal("0.000");
    public volatile boolean stable = true;
    /** ' ' (OK), 'H' (over) or 'L' (shortage). */
    public volatile char comparator = ' ';
    /** The data type field as the scale prints it, such as "N", "G", "T", "PT", "TOTAL". */
    public volatile String dataType = "N";
    /** The two-character unit field, such as " g", "lb", "oz". */
    public volatile String unit = " g";

    private BigDecimal zeroPoint = BigDecimal.ZERO;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    /** Takes bytes from the host and returns the replies to the commands they complete. */
    synchronized byte[] receive(byte[] bytes, int length) {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            line.write(bytes[i]);
            if (bytes[i] == '\n') {
                byte[] reply = answer(new String(line.toByteArray(), StandardCharsets.US_ASCII).trim());
                replies.write(reply, 0, reply.length);
                line.reset();
            }
        }
        return replies.toByteArray();
    }

    private byte[] answer(String command) {
        switch (command) {
            case "R": // start-up
                return ACCEPT;
            case "C": // one reading
                byte[] frame = frame();
                byte[] reply = new byte[ACCEPT.length + frame.length];
                System.arraycopy(ACCEPT, 0, reply, 0, ACCEPT.length);
                System.arraycopy(frame, 0, reply, ACCEPT.length, frame.length);
                return reply;
            case "Z": // zero-point adjustment, refused while the weight moves
                if (!stable) {
                    return REJECT;
                }
                zeroPoint = load;
                return ACCEPT;
            default:
                return REJECT;
        }
    }

    /** The current reading: status, comparator, space, data type, weight, unit, space, CR LF. */
    synchronized byte[] frame() {
        BigDecimal shown = load.subtract(zeroPoint).setScale(load.scale());
        String weight = (shown.signum() < 0 ? "-" : "+") + shown.abs().toPlainString();
        String text = (stable ? ' ' : '*') + "" + comparator + ' ' + String.format("%-6s", dataType)
                + String.format("%12s", weight) + unit + " \r\n";
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
