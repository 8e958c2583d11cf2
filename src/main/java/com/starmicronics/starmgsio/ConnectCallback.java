/*
 * Turns the port-open result into a Scale connect code and, on success, begins the handshake
 * instead of reporting anything. Other results are posted to the main thread through a
 * ConnectNotifier. ScaleConnection.connect creates this listener and hands it to port.open. It
 * also calls onResult directly with RESULT_NOW_CONNECTING when a connection is already under way.
 */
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
        // Any result the switch does not list is reported as CONNECT_TIMEOUT.
        int code = Scale.CONNECT_TIMEOUT;
        switch (result) {
            case RESULT_SUCCESS:
                code = Scale.CONNECT_SUCCESS;
                break;

            case RESULT_ALREADY_OPENED:
                code = Scale.CONNECT_ALREADY_CONNECTED;
                break;

            case RESULT_NOT_GRANTED_PERMISSION:
                code = Scale.CONNECT_NOT_GRANTED_PERMISSION;
                break;

            case RESULT_NOW_CONNECTING:
                code = Scale.CONNECT_NOW_CONNECTING;
                break;
        }

        // Failures clear the flag so a later connect can try again. RESULT_ALREADY_OPENED and
        // RESULT_NOW_CONNECTING leave it set, because a connection still exists or is under way.
        if (result != DeviceConnection.ConnectionResult.RESULT_SUCCESS
                && result != DeviceConnection.ConnectionResult.RESULT_ALREADY_OPENED
                && result != DeviceConnection.ConnectionResult.RESULT_NOW_CONNECTING) {
            connection.connected = false;
        }

        // Success is not reported yet; HandshakeCallback sends onConnect once the scale has
        // answered the handshake.
        if (result == DeviceConnection.ConnectionResult.RESULT_SUCCESS) {
            connection.sendHandshake();
        } else {
            // Posting to the main looper makes the ScaleCallback run on the main thread, whatever
            // thread delivered this result.
            new Handler(Looper.getMainLooper()).post(new ConnectNotifier(this, code));
        }
    }
}
