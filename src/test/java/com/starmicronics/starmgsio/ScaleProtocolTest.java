package com.starmicronics.starmgsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.starmicronics.starmgsio.ScaleData.ComparatorResult;
import com.starmicronics.starmgsio.ScaleData.DataType;
import com.starmicronics.starmgsio.ScaleData.Status;
import com.starmicronics.starmgsio.ScaleData.Unit;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules by which the library reads the scale's frames and replies. */
public class ScaleProtocolTest {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String frame(char status, char comparator, String dataType, String weight, String unit) {
        return status + "" + comparator + ' ' + String.format("%-6s%12s", dataType, weight) + unit + " \r\n";
    }

    private static ScaleReading read(String text) {
        ScaleReading.ReadingParser parser = new ScaleReading.ReadingParser();
        parser.feed(bytes(text));
        return parser.getLatest();
    }

    @Test
    public void frameFieldsAreReadByPosition() {
        ScaleReading reading = read(frame('*', 'H', "G", "-0012.50", "lb"));
        assertEquals(Status.UNSTABLE, reading.getStatus());
        assertEquals(ComparatorResult.OVER, reading.getComparatorResult());
        assertEquals(DataType.GROSS, reading.getDataType());
        assertEquals(-12.5, reading.getWeight(), 0);
        assertEquals(2, reading.getNumberOfDecimalPlaces());
        assertEquals(Unit.LB, reading.getUnit());

        reading = read(frame(' ', 'L', "", "+100", " c"));
        assertEquals(Status.STABLE, reading.getStatus());
        assertEquals(ComparatorResult.SHORTAGE, reading.getComparatorResult());
        assertEquals(DataType.NET_NOT_TARED, reading.getDataType());
        assertEquals(100, reading.getWeight(), 0);
        assertEquals(0, reading.getNumberOfDecimalPlaces());
        assertEquals(Unit.CT, reading.getUnit());
    }

    @Test
    public void eachDataTypeAndUnitIsRecognised() {
        String[] types = {"N", "PT", "T", "TOTAL", "UNIT"};
        DataType[] dataTypes = {DataType.NET, DataType.PRESET_TARE, DataType.TARE, DataType.TOTAL, DataType.UNIT};
        for (int i = 0; i < types.length; i++) {
            assertEquals(dataTypes[i], read(frame(' ', ' ', types[i], "+1.0", " g")).getDataType());
        }
        String[] codes = {"mg", " g", "ct", "mo", "oz", "OT", "dw", "GR", "gr", "tl", "to", "MS", "BA", "PC", " %", " #"};
        Unit[] units = {Unit.MG, Unit.G, Unit.CT, Unit.MOM, Unit.OZ, Unit.OZT, Unit.DWT, Unit.GN, Unit.GN, Unit.TLH,
                Unit.TO, Unit.MSG, Unit.BAT, Unit.PCS, Unit.PERCENT, Unit.COEFFICIENT};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(units[i], read(frame(' ', ' ', "N", "+1.0", codes[i])).getUnit());
        }
    }

    @Test
    public void frameWithAnUnknownFieldOrNoWeightIsDropped() {
        assertNull(read(frame('?', ' ', "N", "+1.0", " g")));
        assertNull(read(frame(' ', '?', "N", "+1.0", " g")));
        assertNull(read(frame(' ', ' ', "X", "+1.0", " g")));
        assertNull(read(frame(' ', ' ', "N", "", " g")));
        assertNull(read(frame(' ', ' ', "N", "+1.0", "kg")));
        assertNull(read(frame(' ', ' ', "N", "+1.0", " g").replaceFirst("^(..) ", "$1x")));
    }

    @Test
    public void errorFrameIsReportedWithItsStatusOnly() {
        ScaleReading reading = read("** ERROR ************** \r\n");
        assertEquals(Status.ERROR, reading.getStatus());
        assertEquals(DataType.INVALID, reading.getDataType());
        assertEquals(Unit.INVALID, reading.getUnit());
    }

    @Test
    public void framesAreFoundAfterStrayBytesAndShortInputWaits() {
        String frame = frame(' ', ' ', "N", "+1.0", " g");
        ScaleReading.ReadingParser parser = new ScaleReading.ReadingParser();
        parser.feed(bytes("xy" + frame(' ', ' ', "N", "+2.0", " g") + frame + "z"));
        assertEquals(1.0, parser.getLatest().getWeight(), 0);
        assertArrayEquals(bytes("xyz"), parser.getPending());

        parser.feed(bytes(frame.substring(0, 20)));
        assertNull(parser.getLatest());
        assertArrayEquals(bytes(frame.substring(0, 20)), parser.getPending());
    }

    private static ScaleResponse.ScaleResponseParser parse(String text) {
        ScaleResponse.ScaleResponseParser parser = new ScaleResponse.ScaleResponseParser();
        parser.parse(bytes(text));
        return parser;
    }

    /** The reply found after "xy" in text, whose remainder must be "rest". */
    private static boolean replyBeforeRest(String text) {
        ScaleResponse.ScaleResponseParser parser = parse(text);
        assertArrayEquals(bytes("rest"), parser.remainder);
        return parser.getLastResponse().isSuccess();
    }

    @Test
    public void repliesAreFoundAtAnyOffsetWithWhatFollows() {
        assertTrue(replyBeforeRest("xyA00\r\nrest"));
        assertTrue(replyBeforeRest("xy\u0006rest"));
        assertFalse(replyBeforeRest("xyE01\r\nrest"));
        assertFalse(replyBeforeRest("xy\u0015rest"));

        ScaleResponse.ScaleResponseParser parser = parse("A00\r\nxyE01\r\n");
        assertFalse(parser.getLastResponse().isSuccess());
        assertEquals(0, parser.remainder.length);

        assertNull(parse("A00\r").getLastResponse());
    }

    private static Boolean settingReply(String text, String unparsed) {
        ScaleSettingParser parser = new ScaleSettingParser();
        parser.parse(bytes(text));
        assertArrayEquals(bytes(unparsed), parser.getUnparsedBytes());
        return parser.getFlag(ScaleSetting.ZeroPointAdjustment);
    }

    @Test
    public void settingRepliesAreTakenOutOfTheStream() {
        assertEquals(Boolean.TRUE, settingReply("xyA00\r\nz", "xyz"));
        assertEquals(Boolean.TRUE, settingReply("x\u0006", "x"));
        assertEquals(Boolean.FALSE, settingReply("xyzE01\r\n", "xyz"));
        assertEquals(Boolean.FALSE, settingReply("\u0015A00\r\n", "A00\r\n"));
        assertNull(settingReply("xA00\r", "xA00\r"));
    }
}
