/*
 * Main-thread runnable that hands a disconnect result code to the connection's ScaleCallback, and
 * skips it when no callback is set.
 */
package com.starmicronics.starmgsio;

class DisconnectNotifier implements Runnable {
    final DisconnectCallback owner;
    final int code;

    DisconnectNotifier(DisconnectCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        if (owner.connection.callback != null) {
            owner.connection.callback.onDisconnect(owner.connection, code);
        }
    }
}
