package com.starmicronics.starmgsio;

/**
 * Callback to receive data from a hardware scale.
 */
public abstract class ScaleCallback {

    /**
     * Processes the connection's results.
     *
     * @param scale  the scale object to which the connection was made
     * @param result the result of the connection
     */
    public void onConnect(Scale scale, int result) {
    }

    /**
     * Processes the disconnection's results.
     *
     * @param scale  the scale object from which the device was removed
     * @param result the result of the disconnection
     */
    public void onDisconnect(Scale scale, int result) {
    }

    /**
     * Processes the scale's weight data.
     *
     * @param scale     the scale object from which the weight data was received
     * @param scaleData the received weight data
     */
    public void onReadScaleData(Scale scale, ScaleData scaleData) {
    }

    /**
     * Processes the result of the scale setting update.
     *
     * @param scale   the scale object to process the scale setting changes
     * @param setting the scale setting used by this operation
     * @param result  the result of updating the scale setting
     */
    public void onUpdateSetting(Scale scale, ScaleSetting setting, int result) {
    }

}
