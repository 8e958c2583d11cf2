/*
 * Decodes the scale's fixed 26-byte text frames into ScaleReading objects. ReadingParser.feed
 * scans a received byte array one offset at a time, and parseFrame decodes each field by position:
 * byte 0 gives stability, byte 1 the comparator, bytes 3-8 the data type, bytes 9-20 the weight
 * text and bytes 21-22 the unit. The frames decoded by the latest feed call are kept in a list,
 * and bytes that start no frame are collected into a pending array. getLatest and getPending
 * report only on that latest call.
 */
package com.starmicronics.starmgsio;

import com.starmicronics.starmgsio.ScaleData.ComparatorResult;
import com.starmicronics.starmgsio.ScaleData.DataType;
import com.starmicronics.starmgsio.ScaleData.Status;
import com.starmicronics.starmgsio.ScaleData.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ScaleReading extends AbstractScaleData {

    /**
     * These defaults keep every field non-null and make isValid false until the parser has set
     * each field from a frame.
     */
    private byte[] rawData = new byte[0];
    private Unit unit = Unit.INVALID;
    private ComparatorResult comparatorResult = ComparatorResult.INVALID;
    private DataType dataType = DataType.INVALID;
    private Status status = Status.INVALID;
    private ScaleValue measurement = new ScaleValue.Builder().build();


    protected void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    protected void setUnit(Unit unit) {
        this.unit = unit;
    }

    @Override
    public ComparatorResult getComparatorResult() {
        return comparatorResult;
    }

    protected void setComparatorResult(ComparatorResult comparatorResult) {
        this.comparatorResult = comparatorResult;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    protected void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    protected void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public double getWeight() {
        return this.measurement.getWeight();
    }

    @Override
    public int getNumberOfDecimalPlaces() {
        return measurement.getDecimalPlaces();
    }

    protected void setMeasurement(ScaleValue measurement) {
        this.measurement = measurement;
    }

    @Override
    public String getRawString() {
        return new String(rawData);
    }

    /**
     * A reading passes only if it holds exactly one 26-byte frame, every enum field was recognised
     * (none is INVALID), and the weight has a non-negative number of decimal places.
     */
    protected boolean isValid() {
        return this.rawData != null
                && this.rawData.length == 26
                && this.unit != Unit.INVALID
                && this.comparatorResult != ComparatorResult.INVALID
                && this.dataType != DataType.INVALID
                && this.status != Status.INVALID
                && this.getNumberOfDecimalPlaces() >= 0;
    }

    static class ReadingParser {
        /**
         * Both of these are reset at the start of every feed call, so they describe only the most
         * recent input.
         */
        private List<ScaleReading> readings = new ArrayList<>();
        private byte[] pending = new byte[0];

        ReadingParser() {
        }

        /**
         * Returns null when fewer than 26 bytes remain after offset, when byte 2 is not a space,
         * or when any field fails to decode. ERROR frames are returned before the other fields are
         * parsed, so their comparator, data type and unit stay INVALID and they never go through
         * isValid.
         */
        private ScaleReading parseFrame(byte[] buffer, int offset) {
            if (buffer == null || offset < 0 || buffer.length < offset) {
                return null;
            }

            if ((buffer.length - offset) < 26) {
                return null;
            }

            byte[] rawData = new byte[26];
            System.arraycopy(buffer, offset, rawData, 0, rawData.length);

            // The space at index 2 is a cheap alignment test, so most misaligned offsets are
            // rejected before any field is decoded.
            if (rawData[2] != ' ') {
                return null;
            }

            ScaleReading data = new ScaleReading();

            data.setRawData(rawData);
            data.setStatus(this.parseStatus(rawData));

            if (data.getStatus() == Status.ERROR) {
                return data;
            }

            data.setComparatorResult(this.parseComparator(rawData));
            data.setDataType(this.parseDataType(rawData));
            data.setMeasurement(this.parseWeight(rawData));
            data.setUnit(this.parseUnit(rawData));

            if (!data.isValid()) {
                return null;
            }

            return data;
        }

        private Status parseStatus(byte[] buffer) {
            if (buffer.length < 26) {
                return Status.INVALID;
            }

            Status status = Status.INVALID;
            if (buffer[0] == ' ') {
                status = Status.STABLE;
            } else if (Arrays.equals(buffer, new byte[] {'*', '*', ' ', 'E', 'R', 'R', 'O', 'R', ' ',
                    '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', ' ', 13, 10})) {
                status = Status.ERROR;
            } else if (buffer[0] == '*') {
                status = Status.UNSTABLE;
            }
            return status;
        }

        private ComparatorResult parseComparator(byte[] buffer) {
            if (buffer.length < 26) {
                return ComparatorResult.INVALID;
            }

            ComparatorResult result = ComparatorResult.INVALID;
            // Any byte other than space, 'H' or 'L' leaves the result INVALID, which makes isValid
            // reject the frame.
            if (buffer[1] == ' ') {
                result = ComparatorResult.OK;
            } else if (buffer[1] == 'H') {
                result = ComparatorResult.OVER;
            } else if (buffer[1] == 'L') {
                result = ComparatorResult.SHORTAGE;
            }
            return result;
        }

        private DataType parseDataType(byte[] buffer) {
            if (buffer.length < 26) {
                return DataType.INVALID;
            }

            DataType dataType = DataType.INVALID;
            // Each test compares the six bytes starting at index 3, and the first pattern that
            // matches wins.
            if (ByteUtils.matchesAt(buffer, 3, new byte[] {' ', ' ', ' ', ' ', ' ', ' '})) {
                dataType = DataType.NET_NOT_TARED;
            } else if (ByteUtils.matchesAt(buffer, 3, new byte[] {'N', ' ', ' ', ' ', ' ', ' '})) {
                dataType = DataType.NET;
            } else if (ByteUtils.matchesAt(buffer, 3, new byte[] {'P', 'T', ' ', ' ', ' ', ' '})) {
                dataType = DataType.PRESET_TARE;
            } else if (ByteUtils.matchesAt(buffer, 3, new byte[] {'T', ' ', ' ', ' ', ' ', ' '})) {
                dataType = DataType.TARE;
            } else if (ByteUtils.matchesAt(buffer, 3, new byte[] {'T', 'O', 'T', 'A', 'L', ' '})) {
                dataType = DataType.TOTAL;
            } else if (ByteUtils.matchesAt(buffer, 3, new byte[] {'G', ' ', ' ', ' ', ' ', ' '})) {
                dataType = DataType.GROSS;
            } else if (ByteUtils.matchesAt(buffer, 3, new byte[] {'U', 'N', 'I', 'T', ' ', ' '})) {
                dataType = DataType.UNIT;
            }
            return dataType;
        }

        private ScaleValue parseWeight(byte[] buffer) {
            ScaleValue.Builder measurementBuilder = new ScaleValue.Builder();
            if (buffer.length < 26) {
                return measurementBuilder.build();
            }

            double net = 0.0d;

            // copyOfRange excludes its end index, so this takes the 12 characters at indices 9 to
            // 20. For example, "    -12.345 " sets isMinus and is stripped to "12.345", which
            // gives 3 decimal places and a weight of -12.345.
            String netStr = new String(Arrays.copyOfRange(buffer, 9, 21));
            boolean isMinus = netStr.contains("-");

            // Signs and spaces are removed wherever they occur in the field, and the sign is
            // applied again after parsing.
            netStr = netStr.replace("+", "").replace("-", "").replace(" ", "");
            int decimalPlaces = 0;
            if (netStr.contains(".")) {
                int n = netStr.indexOf(".");
                decimalPlaces = netStr.substring(n + 1).length();
            }

            // If the stripped text is not a number, the default ScaleValue is returned without the
            // decimal places counted above.
            try {
                net = Double.parseDouble(netStr);
                if (isMinus) {
                    net *= -1.0d;
                }
            } catch (Exception e) {
                return measurementBuilder.build();
            }

            measurementBuilder.withWeight(net);
            measurementBuilder.withDecimalPlaces(decimalPlaces);
            return measurementBuilder.build();
        }

        private Unit parseUnit(byte[] buffer) {
            if (buffer.length < 26) {
                return Unit.INVALID;
            }

            Unit unit = Unit.INVALID;
            // The unit is the two bytes at indices 21-22, tested in order with the first match
            // winning. More than one code maps to CT and to GN.
            if (ByteUtils.matchesAt(buffer, 21, new byte[] {'m', 'g'})) {
                unit = Unit.MG;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {' ', 'g'})) {
                unit = Unit.G;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'c', 't'})) {
                unit = Unit.CT;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {' ', 'c'})) {
                unit = Unit.CT;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'m', 'o'})) {
                unit = Unit.MOM;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'o', 'z'})) {
                unit = Unit.OZ;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'l', 'b'})) {
                unit = Unit.LB;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'O', 'T'})) {
                unit = Unit.OZT;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'d', 'w'})) {
                unit = Unit.DWT;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'G', 'R'})) {
                unit = Unit.GN;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'g', 'r'})) {
                unit = Unit.GN;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'t', 'l'})) {
                unit = Unit.TLH;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'t', 'l'})) {
                unit = Unit.TLS;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'t', 'l'})) {
                unit = Unit.TLT;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'t', 'o'})) {
                unit = Unit.TO;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'M', 'S'})) {
                unit = Unit.MSG;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'B', 'A'})) {
                unit = Unit.BAT;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {'P', 'C'})) {
                unit = Unit.PCS;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {' ', '%'})) {
                unit = Unit.PERCENT;
            } else if (ByteUtils.matchesAt(buffer, 21, new byte[] {' ', '#'})) {
                unit = Unit.COEFFICIENT;
            }
            return unit;
        }

        /**
         * Returns the last frame decoded by the most recent feed call, or null if that call
         * decoded none.
         */
        ScaleReading getLatest() {
            if (this.readings.size() == 0) {
                return null;
            }

            return this.readings.get(this.readings.size() - 1);
        }

        byte[] getPending() {
            return this.pending;
        }

        /**
         * Leftover bytes from an earlier call are not carried over, so the input has to be
         * complete on its own. Input shorter than one frame becomes pending as a whole.
         */
        void feed(byte[] bytes) {
            this.readings.clear();
            this.pending = new byte[0];
            if (bytes.length < 26) {
                this.pending = bytes;
                return;
            }

            // For example, 30 bytes made of 2 stray bytes, a frame and 2 more bytes: indices 0 and
            // 1 go to pending, index 2 decodes a frame and jumps to 28, and indices 28 and 29 are
            // too close to the end to start a frame, so pending ends up holding 4 bytes.
            for (int i = 0; i < bytes.length; i++) {
                ScaleReading reading = this.parseFrame(bytes, i);
                if (reading != null) {
                    this.readings.add(reading);
                    // skip the rest of the 26-byte frame; the loop increment moves past its last byte
                    i += 25;
                    continue;
                }
                // Bytes from before, between and after frames are all collected into this one
                // array.
                this.pending = ByteUtils.appendByte(this.pending, bytes[i]);
            }
        }
    }
}
