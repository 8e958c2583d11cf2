package com.starmicronics.starmgsio;

/**
 * Represents a single weight entry from a scale with associated metadata.
 * <p>
 * For some properties (i.e. unit, comparatorResult, dataType, status, weight, numberOfDecimalPlaces),
 * you can use the get functions to get the individual property values.
 * <p>
 * RawString is the original string that comes from the scale.
 */
public interface ScaleData {

    /**
     * Obtains the variables that indicate the scale's unit system.
     *
     * @return a value representing the scale's unit system
     */
    Unit getUnit();

    /**
     * Obtains the variables that indicate the scale's comparator result data.
     *
     * @return a value representing the scale's comparator result data
     */
    ComparatorResult getComparatorResult();

    /**
     * Obtains the type of data read from the scale.
     *
     * @return a value representing the type of data read from the scale
     */
    DataType getDataType();

    /**
     * Obtains the scale data's status.
     *
     * @return a value representing the scale data's status
     */
    Status getStatus();

    /**
     * Obtains the number of decimal places of the scale's weight value.
     *
     * @return the number of decimal places
     */
    int getNumberOfDecimalPlaces();

    /**
     * Obtains the scale's weight value.
     *
     * @return the weight value obtained from the scale
     */
    double getWeight();

    /**
     * Obtains the raw scale data as a string.
     *
     * @return the raw string representing the scale's data
     */
    String getRawString();

    /**
     * Values which indicate the unit system used
     */
    enum Unit {
        /**
         * Invalid Unit.
         */
        INVALID,

        /**
         * UnitType of milligram.
         */
        MG,

        /**
         * UnitType of gram.
         */
        G,

        /**
         * UnitType of carat.
         */
        CT,

        /**
         * UnitType of momme.
         */
        MOM,

        /**
         * UnitType of ounce.
         */
        OZ,

        /**
         * UnitType of pound.
         */
        LB,

        /**
         * UnitType of ounce(troy).
         */
        OZT,

        /**
         * UnitType of pennyweight.
         */
        DWT,

        /**
         * UnitType of grain.
         */
        GN,

        /**
         * UnitType of tael(H).
         */
        TLH,

        /**
         * UnitType of tael(S).
         */
        TLS,

        /**
         * UnitType of tael(T).
         */
        TLT,

        /**
         * UnitType of tola.
         */
        TO,

        /**
         * UnitType of milli-spesgal.
         */
        MSG,

        /**
         * UnitType of baht.
         */
        BAT,

        /**
         * UnitType of pieces.
         */
        PCS,

        /**
         * UnitType of percent.
         */
        PERCENT,

        /**
         * UnitType of coefficient.
         */
        COEFFICIENT;

        /**
         * Gives the display label, which does not always match the constant name. GN gives "gr",
         * BAT gives "bht", TO gives "tola" and COEFFICIENT gives "MUL". Several constants share
         * one label, so a label cannot always be mapped back to one unit.
         */
        @Override
        public String toString() {
            switch (this) {
                case MG:
                    return "mg";

                case G:
                    return "g";

                case CT:
                    return "ct";

                case MOM:
                    return "mom";

                case OZ:
                    return "oz";

                case LB:
                    return "lb";

                case OZT:
                    return "ozt";

                case DWT:
                    return "dwt";

                case GN:
                    return "gr";

                // All three tael variants return the same "tl" label, so callers that need the
                // variant must use the enum value, not the string.
                case TLH:
                case TLS:
                case TLT:
                    return "tl";

                case TO:
                    return "tola";

                case MSG:
                    return "msg";

                case BAT:
                    return "bht";

                // PCS is upper case while the other weight units are lower case.
                case PCS:
                    return "PCS";

                case PERCENT:
                    return "%";

                case COEFFICIENT:
                    return "MUL";

                // Only INVALID reaches this branch, since every other constant has its own case.
                default:
                    return "INVALID";
            }
        }
    }

    /**
     * Values which indicate the comparison result between the weight value and the comparison weight values.
     */
    enum ComparatorResult {
        /**
         * Invalid ComparatorResult.
         */
        INVALID,

        /**
         * comparatorResult of SHORTAGE.
         */
        SHORTAGE,

        /**
         * comparatorResult of OK.
         */
        OK,

        /**
         * comparatorResult of OVER.
         */
        OVER
    }

    /**
     * Values which indicate the type of data read.
     */
    enum DataType {
        /**
         * Invalid DataType.
         */
        INVALID,

        /**
         * dataType of NET, not tared.
         */
        NET_NOT_TARED,

        /**
         * dataType of NET.
         */
        NET,

        /**
         * dataType of TARE.
         */
        TARE,

        /**
         * dataType of PresetTare.
         */
        PRESET_TARE,

        /**
         * dataType of TOTAL.
         */
        TOTAL,

        /**
         * dataType of UNIT.
         */
        UNIT,

        /**
         * dataType of GROSS.
         */
        GROSS
    }

    /**
     * Values which indicate the scale data's status.
     */
    enum Status {
        /**
         * Invalid Status.
         */
        INVALID,

        /**
         * Status of STABLE.
         */
        STABLE,

        /**
         * Status of UNSTABLE.
         */
        UNSTABLE,

        /**
         * Status of ERROR.
         */
        ERROR
    }

}
