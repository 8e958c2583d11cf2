/*
 * Mutable holder for a weight and its number of decimal places, filled through its setters or the
 * Builder.
 */
package com.starmicronics.starmgsio;

class ScaleValue {

    private double weight;
    private int decimalPlaces;

    ScaleValue(double weight, int decimalPlaces) {
        this.weight = weight;
        this.decimalPlaces = decimalPlaces;
    }

    double getWeight() {
        return weight;
    }

    void setWeight(double weight) {
        this.weight = weight;
    }

    int getDecimalPlaces() {
        return decimalPlaces;
    }

    void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    static class Builder {

        /**
         * Defaults are 0.0 and -1 decimal places. build returns this same instance every time, so
         * later with-calls also change values already built.
         */
        private ScaleValue result = new ScaleValue(0.0, -1);

        Builder withWeight(double weight) {
            result.setWeight(weight);
            return this;
        }

        Builder withDecimalPlaces(int decimalPlaces) {
            result.setDecimalPlaces(decimalPlaces);
            return this;
        }

        public ScaleValue build() {
            return result;
        }

    }

}
