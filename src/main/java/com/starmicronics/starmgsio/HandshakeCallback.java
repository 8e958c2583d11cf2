/*
 * Runs on the command thread once the handshake exchange ends. It maps the result to a connect
 * code for the main thread, then starts weight polling on success or closes the connection on any
 * failure.
 */
package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Delivers the handshake result to ScaleCallback.onConnect, then starts
 * reading on success or disconnects otherwise.
 */
class HandshakeCallback extends ScaleConnection.ResultCallback {
    final ScaleConnection connection;

    HandshakeCallback(ScaleConnection connection) {
        // ResultCallback is an inner class of ScaleConnection, so it needs this enclosing
        // instance.
        connection.super();
        this.connection = connection;
    }

    @Override
    void onResult(@NonNull ScaleConnection.ResultCode result) {
        int resultCode = Scale.CONNECT_UNEXPECTED_ERROR;
        // Codes missing from the map, such as ERROR_NOT_CONNECTED or ERROR_REQUEST_REJECTED, leave
        // CONNECT_UNEXPECTED_ERROR.
        Integer mappedCode = new HandshakeResultMap().get(result);
        if (mappedCode != null) {
            resultCode = mappedCode;
        }
        new Handler(Looper.getMainLooper()).post(new HandshakeNotifier(this, resultCode));

        if (result == ScaleConnection.ResultCode.SUCCESS) {
            connection.startReader();
        } else {
            // This disconnect also produces an onDisconnect notice, after the failed onConnect
            // posted above.
            connection.disconnect();
        }
    }
}
