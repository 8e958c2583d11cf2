package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

/**
 * This callback starts the handshake on a successful connection and
 * notifies the caller of connection failures.
 */
class ConnectCallback implements DeviceConnection.ConnectionListener {
    final ScaleConnection connection;

    ConnectCallback(ScaleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onResult(final DeviceConnection device, final DeviceConnection.ConnectionResult result) {
        int code = 105;
        switch (result) {
            case RESULT_SUCCESS:
                code = 0;
                break;

            case RESULT_ALREADY_OPENED:
                code = 101;
                break;

            case RESULT_NOT_GRANTED_PERMISSION:
                code = 107;
                break;

            case RESULT_NOW_CONNECTING:
                code = 108;
                break;
        }

        if (result != DeviceConnection.ConnectionResult.RESULT_SUCCESS
                && result != DeviceConnection.ConnectionResult.RESULT_ALREADY_OPENED
                && result != DeviceConnection.ConnectionResult.RESULT_NOW_CONNECTING) {
            connection.connected = false;
        }

        if (result == DeviceConnection.ConnectionResult.RESULT_SUCCESS) {
            connection.sendHandshake();
        } else {
            new Handler(Looper.getMainLooper()).post(new ConnectNotifier(this, code));
        }
    }
}
