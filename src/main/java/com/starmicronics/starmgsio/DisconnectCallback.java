package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

/**
 * This callback is used when disconnecting from the scale and reports
 * the result to the caller on the main thread.
 */
class DisconnectCallback implements DeviceConnection.ConnectionListener {
    final ScaleConnection connection;

    DisconnectCallback(ScaleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onResult(final DeviceConnection device, final DeviceConnection.ConnectionResult result) {
        int code = Scale.DISCONNECT_SUCCESS;
        switch (result) {
            case RESULT_SUCCESS:
                break;

            default:
                code = Scale.DISCONNECT_UNEXPECTED_ERROR;
                break;
        }

        new Handler(Looper.getMainLooper()).post(new DisconnectNotifier(this, code));
    }
}
