package com.starmicronics.starmgsio;

/**
 * Values which indicate the scale setting to update.
 */
public enum ScaleSetting {
    /**
     * Setting of zero point adjustment.
     */
    ZeroPointAdjustment
}
