package com.starmicronics.starmgsio;

import androidx.annotation.NonNull;

/**
 * Callback to receive results of device discovery.
 */
public abstract class StarDeviceManagerCallback {

    /**
     * Event handler for a scale with available connection info is discovered.
     * @param connectionInfo Connection information to create a hardware scale connection to.
     */
    public void onDiscoverScale(@NonNull ConnectionInfo connectionInfo) {
    }

}
