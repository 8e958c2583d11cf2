/*
 * Main-thread runnable that passes a connect result code to the connection's ScaleCallback, and
 * drops it when no callback is set.
 */
package com.starmicronics.starmgsio;

class ConnectNotifier implements Runnable {
    final ConnectCallback owner;
    final int code;

    ConnectNotifier(ConnectCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        if (owner.connection.callback != null) {
            owner.connection.callback.onConnect(owner.connection, code);
        }
    }
}
